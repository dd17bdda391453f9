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

		((Item) menu.commandBar).addCommand(Commands.selectCommand);
		menu.commandBar.setBackCommand(Commands.backCommand);
		((Item) menu.commandBar).addCommand(AppController.searchProviderCommand);
		((Item) menu.commandBar).setListener(screen);

		Vector items = new ItemRepository().findChildren(provider);
		int k = items.size();

		for (int i = 0; i < k; i++) {
			Provider item = (Provider) items.elementAt(i);
			if (item.online)
				continue;

			MenuItem p = MenuItem.createImageItem(item.name, item.disabled ? AppController.folderIcon : AppController.bannerImage );
			p.provider = item;
			menu.append(p);
		}

		menu.provider = provider;
		Form2.show(menu);
	}
}
