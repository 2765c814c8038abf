package com.zaltatro.fm.app;

import com.zaltatro.common.config.ConfigKey;

/**
 * Names of the module's entries in assets/fm-config.properties (the FM server's endpoints and the
 * module's own settings), read through ConfigManager.
 */
public class FmConfigKeys {
	/** Base for the poll requests v7/program_list and v7/soundhound_list. */
	public static final ConfigKey REQUEST_URL = new ConfigKey("fm.request_url");
	/**
	 * Each string must match the property name in fm-config.properties exactly; the constant's own
	 * name does not matter to the lookup.
	 */
	public static final ConfigKey CHANNEL_LIST = new ConfigKey("fm.channel_list");
	/** Comma-separated play hosts: primary, then backup. */
	public static final ConfigKey CHANNEL_HOSTS = new ConfigKey("fm.channel_hosts");
	/** Base for hot_list and program_info_list by category. */
	public static final ConfigKey RADIO_API = new ConfigKey("fm.radio_api");
	/** Radios by a "*"-joined key list. */
	public static final ConfigKey RADIO_SEARCH = new ConfigKey("fm.radio_search");
	/** Keyword search. */
	public static final ConfigKey RADIO_SEARCH_URL = new ConfigKey("fm.radio_search_url");
	public static final ConfigKey KPI_REPORT = new ConfigKey("fm.kpi_report");
	public static final ConfigKey STAT_REPORT = new ConfigKey("fm.stat_report");
	public static final ConfigKey RESOURCE_PACK = new ConfigKey("fm.resource_pack");
	public static final ConfigKey SONG_LIST = new ConfigKey("fm.song_list");
	/** Base for program_info_list by location. */
	public static final ConfigKey PROGRAM_LIST = new ConfigKey("fm.program_list");
	/** A channel's day schedule. */
	public static final ConfigKey CHANNEL_INFO = new ConfigKey("fm.channel_info");
	public static final ConfigKey API_KEY = new ConfigKey("fm.api_key");
	/** Channel that polling is fixed to; 0 for none. */
	public static final ConfigKey FIXED_CHANNEL_KEY = new ConfigKey("fm.fixed_channel_key");
}
