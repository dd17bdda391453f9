/*
 * Runnable that builds and shows a list screen of a provider's children, with commands going to
 * the controller. The placeholder provider gets a generic title. Online children are left out,
 * disabled ones get the folder icon and the rest get the banner image. Each item carries its
 * Provider, and the screen carries the parent.
 */
package app.payment2;

import app.dialog.Commands;
import app.dialog.Form2;
import app.dialog.Item;
import app.dialog.MenuItem;
import java.util.Vector;

final class ProviderMenuBuilder implements Runnable {
	ProviderMenuBuilder(AppController screen, Provider provider) {
		this.screen = screen;
		this.provider = provider;
	}

	private final Provider provider;

	private final AppController screen;

	public final void run() {
		Form2 menu = new Form2(40, provider == ItemRepository.placeholder ? "Провайдеры"
				: provider.name);

		menu.current.addCommand(Commands.select);
		menu.current.addCommand(Commands.back);
		menu.current.addCommand(AppController.searchProviderCommand);
		menu.current.setListener(screen);

		Vector items = new ItemRepository().findChildren(provider);
		int k = items.size();

		for (int i = 0; i < k; i++) {
			Provider item = (Provider) items.elementAt(i);
			if (item.online)
				continue;

			MenuItem p = MenuItem.createImageItem(item.name, item.disabled ? AppController.folderIcon : AppController.bannerImage );
			p.data = item;
			menu.append(p);
		}

		menu.data = provider;
		Form2.show(menu);
	}
}
