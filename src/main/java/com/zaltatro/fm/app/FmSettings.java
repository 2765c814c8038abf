package com.zaltatro.fm.app;

import com.zaltatro.common.config.ConfigManager;

/**
 * The module's own settings from assets/fm-config.properties.
 */
public class FmSettings {
	/**
	 * The preset channel that polling is limited to, or 0 when none is set.
	 */
	public static long getFixedChannelKey() {
		String value = ConfigManager.getInstance().getString(FmConfigKeys.FIXED_CHANNEL_KEY);
		// A blank, non-numeric or out-of-range value gives 0 like a missing one, so a bad entry
		// means no fixed channel.
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
