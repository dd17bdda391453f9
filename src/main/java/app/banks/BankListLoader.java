/*
 * Registers the card-payment providers listed in the bundled resource /banks/banks, first making
 * sure their parent provider with id 929 exists. load reads a count, then that many pairs of an
 * int type and a UTF name. It turns each pair into a CardPaymentType whose sortOrder is its
 * position in the file, and reports progress to the optional listener.
 */
package app.banks;

import app.PaymentSource;
import app.ProgressListener;
import app.Provider;
import app.ProviderRegistry;

import util.TextEncoder;

import java.io.DataInputStream;
import java.io.InputStream;

class BankListLoader implements PaymentSource
{
  public void load(ProgressListener listener)
  {
    if (listener != null)
    {
      listener.setText("Загрузка банков");
    }
    ProviderRegistry registry = new ProviderRegistry();
    Provider lastProvider = registry.getProviderById(929);
    if (lastProvider == null)
    {
      lastProvider = new Provider(929);
      lastProvider.unavailable = true;
      lastProvider.name = "Погашение кредитов";
      lastProvider.sortOrder = 6;
      lastProvider.type = 929;
      lastProvider.setHandlerActive(true);
      ProviderRegistry.addProvider(lastProvider);
    }
    InputStream bankListStream = null;
    try
    {
      bankListStream = new Object().getClass().getResourceAsStream("/banks/banks");
      DataInputStream stream = new DataInputStream(bankListStream);
      int count = stream.readInt();
      if (listener != null)
      {
        listener.setMax(count);
      }
      int idx = 0;
      while (idx < count)
      {
        Provider provider = new CardPaymentType();
        provider.type = stream.readInt();
        provider.name = stream.readUTF();
        provider.sortOrder = idx;
        provider.setHandlerActive(false);
        ProviderRegistry.addProvider(provider);
        // Progress is reported only on every tenth entry, so a 25-entry list reports 0, 10 and 20.
        if (idx % 10 == 0 && listener != null)
        {
          listener.setProgress(idx);
        }
        idx++;
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      TextEncoder.close(bankListStream);
    }
  }
}
