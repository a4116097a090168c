/*
 * Shows the online sessions as paged player heads in a chest menu whose title, layout and head
 * templates come from the menu file. Each draw renders the configured layout and paging items,
 * then fills the content slots in order with one head per session of the current page and records
 * which session UUID sits in which slot. A click checks that slot map first: a head closes the
 * menu and prints the session, any other slot runs the layout's configured action. The page is
 * clamped against the live session count at every draw and page turn, since players can join or
 * leave while the menu is open.
 */
package net.beltaza.moddetector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.moddetector.lib.gui.ItemSpec;
import net.beltaza.moddetector.lib.gui.Menu;
import net.beltaza.moddetector.lib.gui.MenuConfig;
import net.beltaza.moddetector.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/** Menu of the online clients, laid out by the menu file. */

final class ClientsMenu extends Menu {

	private final MenuFile file;
	private final ModDetectorPlugin plugin;
	/**
	 * Zero-based; it can point past the last page until draw or turnTo clamps it.
	 */
	private int page;

	/* Which session's UUID each content slot shows; rebuilt on every draw. */
	private final Map<Integer, UUID> shown = new HashMap<>();

	ClientsMenu(Player viewer, ModDetectorPlugin plugin, int page) {
		super(viewer);
		this.plugin = plugin;
		this.file = plugin.menuFile();
		// A negative page becomes 0 here; the upper bound is applied at draw time, when the
		// session count is known.
		this.page = Math.max(0, page);
	}

	private int perPage() {
		// At least 1, so pages() never divides by zero when the layout has no content slots.
		return Math.max(1, file.contentSlots().size());
	}

	private int pages(int count) {
		// Ceiling division with a floor of one page: 10 sessions on 7 slots gives (10 + 6) / 7 = 2
		// pages, and 0 sessions still gives 1.
		return Math.max(1, (count + perPage() - 1) / perPage());
	}

	private Map<String, String> values(List<Session> sessions) {
		Map<String, String> out = new HashMap<>();
		out.put("online", String.valueOf(sessions.size()));
		out.put("detected", String.valueOf(sessions.stream().filter(s -> !s.matches.isEmpty()).count()));
		out.put("rules", String.valueOf(plugin.rules().size()));
		// Shown one-based and clamped, so a stored page of 5 with only 2 pages displays as 2.
		out.put("page", String.valueOf(Math.min(page, pages(sessions.size()) - 1) + 1));
		out.put("max_page", String.valueOf(pages(sessions.size())));
		return out;
	}

	@Override
	protected String title() {
		return Text.apply(file.title(), values(plugin.sessions()));
	}

	@Override
	protected int rows() {
		return file.rows();
	}

	@Override
	protected void draw() {
		// Cleared first so a slot that shows nothing after this draw cannot still map to a session
		// from an earlier draw.
		shown.clear();
		List<Session> sessions = plugin.sessions();
		int pages = pages(sessions.size());
		// Sessions may have left since the last draw, so the page is pulled back onto the last
		// existing one.
		page = Math.min(page, pages - 1);
		Map<String, String> values = values(sessions);

		MenuConfig config = file.config();
		config.render(getInventory(), values, file.contentSymbol());
		config.paging(getInventory(), page, pages);

		List<Integer> slots = file.contentSlots();
		// Index of the first session on this page, e.g. page 1 with 7 content slots starts at
		// session 7.
		int first = page * perPage();
		for (int i = 0; i < slots.size(); i++) {
			int slot = slots.get(i);
			if (slot < 0 || slot >= getInventory().getSize()) continue;
			int index = first + i;
			if (index >= sessions.size()) {
				// A content slot past the last session is emptied, so heads from a fuller earlier
				// page do not linger.
				getInventory().setItem(slot, null);
				continue;
			}
			Session session = sessions.get(index);
			// Any rule match makes the session use the detected template.
			ItemSpec template = session.matches.isEmpty() ? file.clean() : file.detected();
			Map<String, String> itemValues = new HashMap<>(values);
			// Per-session values are added after the shared ones and replace any with the same
			// key.
			itemValues.putAll(plugin.headValues(session));
			ItemStack item = template.build(itemValues);

			if (item.getItemMeta() instanceof SkullMeta meta) {
				try {
					meta.setOwningPlayer(session.player);
					item.setItemMeta(meta);
				} catch (RuntimeException re) {
					// the head stays usable without a skin
					plugin.getLogger().fine("Head of " + session.name + " without skin: " + re);
				}
			}
			getInventory().setItem(slot, displayOnly(item));
			// This mapping is what onClick uses to tell a head from a layout button.
			shown.put(slot, session.id);
		}
	}

	@Override
	protected void onClick(InventoryClickEvent event) {
		if (!clickedTopInventory(event)) return;
		int slot = event.getSlot();

		// a player head opens the details
		UUID id = shown.get(slot);
		// The session is fetched again by UUID inside the deferred task because the player may
		// have left by then, which yields the check-gone message instead.
		if (id != null) {
			// close the menu first, then print the details
			spaeter(() -> {
				viewer.closeInventory();
				Session session = plugin.session(id);
				if (session != null) {
					plugin.printSession(viewer, session);
				} else {
					plugin.message(viewer, "check-gone");
				}
			});
			return;
		}

		// Slots without a head fall back to the action the layout assigns; unknown actions are
		// ignored.
		String action = file.config().actionAt(slot);
		if (action == null) return;
		switch (action) {
			case "previous" -> turnTo(page - 1);
			case "next" -> turnTo(page + 1);
			case "close" -> spaeter(viewer::closeInventory);
			default -> { } // other actions do nothing
		}
	}

	private void turnTo(int target) {
		// Clamped to 0..pages-1; pressing next on the last of 3 pages gives 2, equal to page, so
		// nothing is redrawn.
		int clamped = Math.max(0, Math.min(target, pages(plugin.sessions().size()) - 1));
		if (clamped == page) return; // already on that page
		page = clamped;
		spaeter(this::refresh);
	}
}
