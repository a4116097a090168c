package net.beltaza.moddetector;

import java.util.Map;

import net.beltaza.moddetector.lib.SKModule;
import net.beltaza.moddetector.lib.config.ConfigFile;
import net.beltaza.moddetector.lib.platform.Startup;
import net.beltaza.moddetector.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Lifecycle, settings.yml and the message helpers; the detection itself lives in the plugin.
 *
 * Startup: onEnable loads settings.yml and runs start(). If that throws, the error is logged
 * and the plugin disables itself.
 */
public abstract class ModDetectorBase extends SKModule {

	/**
	 * Replaced on reload. volatile, so messages sent from other threads see the new file.
	 */
	private volatile ConfigFile config;

	/* Sets the plugin up; throwing here fails the startup. */
	protected abstract void start() throws Exception;

	protected void stop() {
	}

	@Override
	public final void onEnable() {
		// Loaded outside the try, so start() can read settings. A failure here is not caught by
		// the handler below.
		this.config = new ConfigFile(this, "settings.yml").load(true);

		try {
			start();
			// Reached only when start() returned normally.
			Startup.melde(this);
		} catch (Exception exception) {
			getLogger().severe("Startup failed - check plugins/" + getName() + "/" + this.config.realPath() + " and plugins/" + getName() + "/mods.yml");
			exception.printStackTrace();
			disableSelf();
		}

	}

	@Override
	public final void onDisable() {
		stop();
	}

	// === Config and messages ===

	protected ConfigFile config() {
		return config;
	}

	protected void reloadConfigFile() {
		this.config = new ConfigFile(this, "settings.yml").load(true);
	}

	protected String prefix() {
		String value = config.yaml().getString("prefix", "");
		return value == null ? "" : value;
	}

	/** Sends nothing when the message is missing or empty. */
	public void message(CommandSender target, String key, Map<String, String> values) {
		String raw = config.yaml().getString("messages." + key, "");
		// A missing or empty message key turns that message off without any error.
		if (raw == null || raw.isEmpty()) return;
		// The prefix is joined before placeholders are filled, so the prefix can use them too.
		target.sendMessage(Text.chat(Text.apply(prefix() + raw, values)));
	}

	public void message(CommandSender target, String key) {
		message(target, key, Map.of());
	}

	/** A message without prefix. */
	String text(String key, Map<String, String> values) {
		String raw = config.yaml().getString("messages." + key, "");
		// Unlike message(), this has no prefix and no Text.chat, and returns "" for a missing key.
		return raw == null ? "" : Text.apply(raw, values);
	}
}
