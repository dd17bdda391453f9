/*
 * A stored provider request that holds only a name. Its record form is that name as one modified
 * UTF-8 string, written by writeTo and read back by readFrom.
 */
package app.provider;

import app.payment2.Storable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ProviderRequest implements Storable {
   private String name;

   public ProviderRequest(byte unused) {
      this();
   }

   private ProviderRequest() {
      // A new request has no name until the dialog sets one.
      this.name = null;
   }

   public final void readFrom(DataInputStream stream) throws IOException {
      this.name = stream.readUTF();
   }

   public final void writeTo(DataOutputStream stream) throws IOException {
      stream.writeUTF(this.name);
   }

   public final String getName() {
      return this.name;
   }

   public final void setName(String name) {
      this.name = name;
   }
}
