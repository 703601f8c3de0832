/*
 * Translates time zone descriptions from calendar data into time zone ids that the Java TimeZone
 * class can resolve. The descriptions can be standard-time names, "(GMT±hh:mm) cities" display
 * names, deprecated alias ids, or region ids embedded in longer text. A static HashMap filled at
 * class load holds the fixed translations. toTimeZoneId reads that map first, then falls back to a
 * region-id pattern search and finally to TimeZone.getTimeZone. addMapping adds to the same shared
 * map at runtime: it filters all ids with a given raw offset by their daylight-saving behaviour at
 * a fixed reference instant and lets pickBestZoneId choose one, so later toTimeZoneId calls for
 * that exact description are answered by the map.
 */
package org.dmfs.icalendar.components;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static and the class is final; callers work through toTimeZoneId and addMapping,
 * which share the one static map.
 */
public final class TimeZoneMapper
{
	/**
	 * Finds a region-style id: one of ten fixed area names, a slash, then a run of letters,
	 * underscores, slashes and hyphens. Group 1 is the whole id and is the only group the code
	 * reads. The run stops at the first digit, space or other character, so in "(UTC+01:00)
	 * Europe/Berlin DST" group 1 is "Europe/Berlin". Ids outside these areas, such as "UTC" or
	 * "GB", never match and must come from the map or from TimeZone.
	 */
	private static final Pattern zonePattern = Pattern
		.compile("((Africa|America|Antarctica|Arctic|Asia|Atlantic|Australia|Europe|Indian|Pacific)/([a-zA-Z_/-]+))");
	/**
	 * Fixed instant that addMapping uses when asking whether a candidate zone is in daylight
	 * saving time, so that each candidate's DST state, and with it the chosen mapping, does not
	 * vary with the current date.
	 */
	private static final Date referenceDate = new Date(1309496400000L);
	/**
	 * Shared description-to-id table, keyed by exact, case-sensitive strings with String values,
	 * filled by the static block and grown by addMapping. Lookups are one step and a value is
	 * never looked up again. So "(GMT+05:30) Chennai, Kolkata, Mumbai, New Delhi" yields
	 * "Asia/Calcutta", even though "Asia/Calcutta" is itself a key that maps to "Asia/Kolkata".
	 */
	private static final Map zoneMappings = new HashMap();

	/**
	 * Runs once when the class is loaded, before toTimeZoneId or addMapping can read the map.
	 * Several wordings of the same display name are listed separately because keys only match the
	 * incoming text exactly, and each variant must find its own entry.
	 */
	static
	{
		// @formatter:off

		// Windows
		zoneMappings.put("Samoa Standard Time", "Pacific/Apia");
		zoneMappings.put("Hawaiian Standard Time", "Pacific/Honolulu");
		zoneMappings.put("Alaskan Standard Time", "America/Anchorage");
		zoneMappings.put("Pacific Standard Time", "America/Vancouver");
		zoneMappings.put("Mountain Standard Time", "America/Yellowknife");
		zoneMappings.put("Mexico Standard Time 2", "America/Hermosillo");
		zoneMappings.put("U.S. Mountain Standard Time", "America/Denver");
		// Different names may share one target; this key and the next both resolve to
		// "America/Winnipeg", so the map cannot be inverted from id back to name.
		zoneMappings.put("Central Standard Time", "America/Winnipeg");
		zoneMappings.put("Canada Central Standard Time", "America/Winnipeg");
		zoneMappings.put("Mexico Standard Time", "America/Mexico_City");
		zoneMappings.put("Central America Standard Time", "America/El_Salvador");
		zoneMappings.put("Eastern Standard Time", "America/Detroit");
		zoneMappings.put("U.S. Eastern Standard Time", "America/Indiana/Indianapolis");
		zoneMappings.put("S.A. Pacific Standard Time", "America/Bogota");
		zoneMappings.put("Atlantic Standard Time", "America/Halifax");
		zoneMappings.put("S.A. Western Standard Time", "America/Caracas");
		zoneMappings.put("Pacific S.A. Standard Time", "America/Santiago");
		zoneMappings.put("Newfoundland and Labrador Standard Time", "America/St_Johns");
		zoneMappings.put("E. South America Standard Time", "America/Araguaina");
		zoneMappings.put("S.A. Eastern Standard Time", "America/Argentina/Buenos_Aires");
		zoneMappings.put("Greenland Standard Time", "America/Danmarkshavn");
		zoneMappings.put("Mid-Atlantic Standard Time", "Atlantic/South_Georgia");
		zoneMappings.put("Azores Standard Time", "Atlantic/Azores");
		zoneMappings.put("Cape Verde Standard Time", "Atlantic/Cape_Verde");
		zoneMappings.put("GMT Standard Time", "Europe/London");
		zoneMappings.put("Greenwich Standard Time", "Africa/Casablanca");
		zoneMappings.put("Central Europe Standard Time", "Europe/Belgrade");
		zoneMappings.put("Central European Standard Time", "Europe/Sarajevo");
		zoneMappings.put("Romance Standard Time", "Europe/Brussels");
		zoneMappings.put("W. Europe Standard Time", "Europe/Amsterdam");
		zoneMappings.put("W. Central Africa Standard Time", "Africa/Brazzaville");
		zoneMappings.put("E. Europe Standard Time", "Europe/Bucharest");
		zoneMappings.put("Egypt Standard Time", "Africa/Cairo");
		zoneMappings.put("FLE Standard Time", "Europe/Helsinki");
		zoneMappings.put("GTB Standard Time", "Europe/Athens");
		zoneMappings.put("Israel Standard Time", "Asia/Jerusalem");
		zoneMappings.put("South Africa Standard Time", "Africa/Harare");
		zoneMappings.put("Russian Standard Time", "Europe/Moscow");
		zoneMappings.put("Arab Standard Time", "Asia/Kuwait");
		zoneMappings.put("E. Africa Standard Time", "Africa/Nairobi");
		zoneMappings.put("Arabic Standard Time", "Asia/Baghdad");
		zoneMappings.put("Iran Standard Time", "Asia/Tehran");
		zoneMappings.put("Arabian Standard Time", "Asia/Muscat");
		zoneMappings.put("Caucasus Standard Time", "Asia/Baku");
		zoneMappings.put("Transitional Islamic State of Afghanistan Standard Time", "Asia/Kabul");
		zoneMappings.put("Ekaterinburg Standard Time", "Asia/Yekaterinburg");
		zoneMappings.put("West Asia Standard Time", "Asia/Karachi");
		zoneMappings.put("India Standard Time", "Asia/Kolkata");
		zoneMappings.put("Nepal Standard Time", "Asia/Kathmandu");
		zoneMappings.put("Central Asia Standard Time", "Asia/Dhaka");
		zoneMappings.put("Sri Lanka Standard Time", "Asia/Colombo");
		zoneMappings.put("N. Central Asia Standard Time", "Asia/Novosibirsk");
		zoneMappings.put("Myanmar Standard Time", "Asia/Rangoon");
		zoneMappings.put("S.E. Asia Standard Time", "Asia/Bangkok");
		zoneMappings.put("North Asia Standard Time", "Asia/Krasnoyarsk");
		zoneMappings.put("China Standard Time", "Asia/Hong_Kong");
		zoneMappings.put("Singapore Standard Time", "Asia/Singapore");
		zoneMappings.put("Taipei Standard Time", "Asia/Taipei");
		zoneMappings.put("W. Australia Standard Time", "Australia/Perth");
		zoneMappings.put("North Asia East Standard Time", "Asia/Ulaanbaatar");
		zoneMappings.put("Korea Standard Time", "Asia/Seoul");
		zoneMappings.put("Tokyo Standard Time", "Asia/Tokyo");
		zoneMappings.put("Yakutsk Standard Time", "Asia/Yakutsk");
		zoneMappings.put("A.U.S. Central Standard Time", "Australia/Darwin");
		zoneMappings.put("Cen. Australia Standard Time", "Australia/Adelaide");
		zoneMappings.put("A.U.S. Eastern Standard Time", "Australia/Melbourne");
		zoneMappings.put("E. Australia Standard Time", "Australia/Brisbane");
		zoneMappings.put("Tasmania Standard Time", "Australia/Hobart");
		zoneMappings.put("Vladivostok Standard Time", "Asia/Vladivostok");
		zoneMappings.put("West Pacific Standard Time", "Pacific/Guam");
		zoneMappings.put("Central Pacific Standard Time", "Pacific/Guadalcanal");
		zoneMappings.put("Fiji Islands Standard Time", "Pacific/Fiji");
		zoneMappings.put("New Zealand Standard Time", "Pacific/Auckland");
		zoneMappings.put("Tonga Standard Time", "Pacific/Tongatapu");

		// This key has the shape of a region id and zonePattern would accept it too. Because
		// toTimeZoneId checks the map before the pattern, the entry wins and the description
		// becomes "Europe/Amsterdam".
		zoneMappings.put("Europe/Central", "Europe/Amsterdam");

		// display names of the form "(GMT+hh:mm) cities"
		zoneMappings.put("(GMT-11:00) Midway Island, Samoa", "Pacific/Apia");
		// Keys must match character for character, including parentheses, spacing and punctuation;
		// "(GMT-10:00) Hawaii " with a trailing space misses this entry and falls through to the
		// pattern and TimeZone fallbacks.
		zoneMappings.put("(GMT-10:00) Hawaii", "Pacific/Honolulu");
		zoneMappings.put("(GMT-09:00) Alaska", "America/Anchorage");
		zoneMappings.put("(GMT-08:00) Pacific Time (US & Canada); Tijuana", "America/Los_Angeles");
		zoneMappings.put("(GMT-07:00) Arizona", "America/Phoenix");
		zoneMappings.put("(GMT-07:00) Mountain Time (US & Canada)", "America/Denver");
		zoneMappings.put("(GMT-07:00) Chihuahua, La Paz, Mazatlan", "America/Chihuahua");
		zoneMappings.put("(GMT-06:00) Central America", "America/Managua");
		zoneMappings.put("(GMT-06:00) Saskatchewan", "America/Regina");
		zoneMappings.put("(GMT-06:00) Guadalajara, Mexico City, Monterrey", "America/Mexico_City");
		zoneMappings.put("(GMT-06:00) Mexico City, Tegucigalpa", "America/Mexico_City");
		zoneMappings.put("(GMT-06:00) Central Time (US & Canada)", "America/Chicago");
		// The stored value is itself an alias key further down, but toTimeZoneId returns it as
		// stored without a second lookup.
		zoneMappings.put("(GMT-05:00) Indiana (East)", "America/Indianapolis");
		zoneMappings.put("(GMT-05:00) Bogota, Lima, Quito", "America/Bogota");
		zoneMappings.put("(GMT-05:00) Eastern Time (US & Canada)", "America/New_York");
		zoneMappings.put("(GMT-04:00) Caracas, La Paz", "America/Caracas");
		zoneMappings.put("(GMT-04:00) Santiago", "America/Santiago");
		zoneMappings.put("(GMT-04:00) Atlantic Time (Canada)", "America/Halifax");
		zoneMappings.put("(GMT-03:30) Newfoundland", "America/St_Johns");
		zoneMappings.put("(GMT-03:00) Buenos Aires, Georgetown", "America/Buenos_Aires");
		zoneMappings.put("(GMT-03:00) Greenland", "America/Godthab");
		zoneMappings.put("(GMT-03:00) Brasilia", "America/Sao_Paulo");
		zoneMappings.put("(GMT-02:00) Mid-Atlantic", "America/Noronha");
		zoneMappings.put("(GMT-01:00) Cape Verde Is.", "Atlantic/Cape_Verde");
		zoneMappings.put("(GMT-01:00) Azores", "Atlantic/Azores");
		zoneMappings.put("(GMT) Casablanca, Monrovia", "Africa/Casablanca");
		zoneMappings.put("(GMT) Greenwich Mean Time : Dublin, Edinburgh, Lisbon, London", "Europe/London");
		zoneMappings.put("(GMT) Greenwich Mean Time : Dublin, Edinburgh, London", "Europe/London");
		zoneMappings.put("(GMT+01:00) West Central Africa", "Africa/Lagos");
		zoneMappings.put("(GMT+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna", "Europe/Berlin");
		zoneMappings.put("(GMT+01:00) Brussels, Copenhagen, Madrid, Paris", "Europe/Paris");
		zoneMappings.put("(GMT+01:00) Paris, Madrid, Brussels, Copenhagen", "Europe/Paris");
		zoneMappings.put("(GMT+01:00) Belgrade, Pozsony, Budapest, Ljubljana, Prague", "Europe/Belgrade");
		zoneMappings.put("(GMT+01:00) Sarajevo, Skopje, Warsaw, Zagreb", "Europe/Sarajevo");
		zoneMappings.put("(GMT+01:00) Sarajevo, Skopje, Sofija, Vilnius, Warsaw, Zagreb", "Europe/Sarajevo");
		zoneMappings.put("(GMT+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague", "Europe/Belgrade");
		zoneMappings.put("(GMT+01:00) Prague, Central Europe", "Europe/Berlin");
		zoneMappings.put("(GMT+02:00) Harare, Pretoria", "Africa/Johannesburg");
		zoneMappings.put("(GMT+02:00) Jerusalem", "Asia/Jerusalem");
		zoneMappings.put("(GMT+02:00) Israel, Jerusalem Standard Time", "Asia/Jerusalem");
		zoneMappings.put("(GMT+02:00) Athens, Istanbul, Minsk", "Europe/Istanbul");
		zoneMappings.put("(GMT+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius", "Europe/Helsinki");
		zoneMappings.put("(GMT+02:00) Helsinki, Riga, Tallinn", "Europe/Helsinki");
		zoneMappings.put("(GMT+02:00) Cairo", "Africa/Cairo");
		zoneMappings.put("(GMT+02:00) Bucharest", "Europe/Bucharest");
		zoneMappings.put("(GMT+03:00) Nairobi", "Africa/Nairobi");
		zoneMappings.put("(GMT+03:00) East Africa, Nairobi", "Africa/Nairobi");
		zoneMappings.put("(GMT+03:00) Kuwait, Riyadh", "Asia/Riyadh");
		zoneMappings.put("(GMT+03:00) Arab, Kuwait, Riyadh", "Asia/Riyadh");
		zoneMappings.put("(GMT+03:00) Moscow, St. Petersburg, Volgograd", "Europe/Moscow");
		zoneMappings.put("(GMT+03:00) Baghdad", "Asia/Baghdad");
		zoneMappings.put("(GMT+03:30) Tehran", "Asia/Tehran");
		zoneMappings.put("(GMT+04:00) Abu Dhabi, Muscat", "Asia/Muscat");
		zoneMappings.put("(GMT+04:00) Baku, Tbilisi, Yerevan", "Asia/Tbilisi");
		zoneMappings.put("(GMT+04:30) Kabul", "Asia/Kabul");
		zoneMappings.put("(GMT+05:00) Islamabad, Karachi, Tashkent", "Asia/Karachi");
		zoneMappings.put("(GMT+05:00) Ekaterinburg", "Asia/Yekaterinburg");
		zoneMappings.put("(GMT+05:30) Chennai, Kolkata, Mumbai, New Delhi", "Asia/Calcutta");
		zoneMappings.put("(GMT+05:30) Kolkata, Chennai, Mumbai, New Delhi, India Standard Time", "Asia/Calcutta");
		zoneMappings.put("(GMT+05:45) Kathmandu", "Asia/Katmandu");
		zoneMappings.put("(GMT+05:45) Kathmandu, Nepal", "Asia/Katmandu");
		zoneMappings.put("(GMT+06:00) Sri Jayawardenepura", "Asia/Colombo");
		zoneMappings.put("(GMT+06:00) Sri Jayawardenepura, Sri Lanka", "Asia/Colombo");
		zoneMappings.put("(GMT+06:00) Astana, Dhaka", "Asia/Dhaka");
		zoneMappings.put("(GMT+06:00) Almaty, Novosibirsk", "Asia/Novosibirsk");
		zoneMappings.put("(GMT+06:00) Almaty, Novosibirsk, North Central Asia", "Asia/Novosibirsk");
		zoneMappings.put("(GMT+06:30) Rangoon", "Asia/Rangoon");
		zoneMappings.put("(GMT+07:00) Bangkok, Hanoi, Jakarta", "Asia/Bangkok");
		zoneMappings.put("(GMT+07:00) Krasnoyarsk", "Asia/Krasnoyarsk");
		zoneMappings.put("(GMT+08:00) Perth", "Australia/Perth");
		zoneMappings.put("(GMT+08:00) Perth, Western Australia", "Australia/Perth");
		zoneMappings.put("(GMT+08:00) Taipei", "Asia/Taipei");
		zoneMappings.put("(GMT+08:00) Kuala Lumpur, Singapore", "Asia/Singapore");
		zoneMappings.put("(GMT+08:00) Beijing, Chongqing, Hong Kong, Urumqi", "Asia/Shanghai");
		zoneMappings.put("(GMT+08:00) Beijing, Chongqing, Hong Kong SAR, Urumqi", "Asia/Shanghai");
		zoneMappings.put("(GMT+08:00) Irkutsk, Ulaan Bataar", "Asia/Irkutsk");
		zoneMappings.put("(GMT+09:00) Osaka, Sapporo, Tokyo", "Asia/Tokyo");
		zoneMappings.put("(GMT+09:00) Seoul", "Asia/Seoul");
		zoneMappings.put("(GMT+09:00) Seoul, Korea Standard time", "Asia/Seoul");
		zoneMappings.put("(GMT+09:00) Yakutsk", "Asia/Yakutsk");
		zoneMappings.put("(GMT+09:30) Darwin", "Australia/Darwin");
		zoneMappings.put("(GMT+09:30) Adelaide", "Australia/Adelaide");
		zoneMappings.put("(GMT+09:30) Adelaide, Central Australia", "Australia/Adelaide");
		zoneMappings.put("(GMT+10:00) Guam, Port Moresby", "Pacific/Guam");
		zoneMappings.put("(GMT+10:00) Brisbane", "Australia/Brisbane");
		zoneMappings.put("(GMT+10:00) Brisbane, East Australia", "Australia/Brisbane");
		zoneMappings.put("(GMT+10:00) Vladivostok", "Asia/Vladivostok");
		zoneMappings.put("(GMT+10:00) Hobart", "Australia/Hobart");
		zoneMappings.put("(GMT+10:00) Hobart, Tasmania", "Australia/Hobart");
		zoneMappings.put("(GMT+10:00) Canberra, Melbourne, Sydney", "Australia/Sydney");
		zoneMappings.put("(GMT+10:00) Canberra, Melbourne, Sydney, Hobart (year 2000 only)", "Australia/Sydney");
		zoneMappings.put("(GMT+11:00) Magadan, Solomon Is., New Caledonia", "Asia/Magadan");
		zoneMappings.put("(GMT+12:00) Fiji, Kamchatka, Marshall Is.", "Pacific/Fiji");
		zoneMappings.put("(GMT+12:00) Fiji Islands, Kamchatka, Marshall Is.", "Pacific/Fiji");
		zoneMappings.put("(GMT+12:00) Auckland, Wellington", "Pacific/Auckland");
		zoneMappings.put("(GMT+13:00) Nuku'alofa", "Pacific/Tongatapu");
		zoneMappings.put("(GMT+13:00) Nuku'alofa, Tonga", "Pacific/Tongatapu");

		// deprecated zone id aliases
		zoneMappings.put("Africa/Asmera", "Africa/Asmara");
		// When the description is exactly one of these older ids, the current id is returned. The
		// same alias inside longer text is not rewritten, since the pattern fallback returns the
		// matched text as it stands. For example, "America/Indianapolis" alone gives
		// "America/Indiana/Indianapolis", while "Zone America/Indianapolis" gives
		// "America/Indianapolis".
		zoneMappings.put("Africa/Timbuktu", "Africa/Bamako");
		zoneMappings.put("America/Argentina/ComodRivadavia", "America/Argentina/Catamarca");
		zoneMappings.put("America/Atka", "America/Adak");
		zoneMappings.put("America/Buenos_Aires", "America/Argentina/Buenos_Aires");
		zoneMappings.put("America/Catamarca", "America/Argentina/Catamarca");
		zoneMappings.put("America/Coral_Harbour", "America/Atikokan");
		zoneMappings.put("America/Cordoba", "America/Argentina/Cordoba");
		zoneMappings.put("America/Ensenada", "America/Tijuana");
		zoneMappings.put("America/Fort_Wayne", "America/Indiana/Indianapolis");
		zoneMappings.put("America/Indianapolis", "America/Indiana/Indianapolis");
		zoneMappings.put("America/Jujuy", "America/Argentina/Jujuy");
		zoneMappings.put("America/Knox_IN", "America/Indiana/Knox");
		zoneMappings.put("America/Louisville", "America/Kentucky/Louisville");
		zoneMappings.put("America/Marigot", "America/Guadeloupe");
		zoneMappings.put("America/Mendoza", "America/Argentina/Mendoza");
		zoneMappings.put("America/Porto_Acre", "America/Rio_Branco");
		zoneMappings.put("America/Rosario", "America/Argentina/Cordoba");
		zoneMappings.put("America/Shiprock", "America/Denver");
		zoneMappings.put("America/St_Barthelemy", "America/Guadeloupe");
		zoneMappings.put("America/Virgin", "America/St_Thomas");
		zoneMappings.put("Antarctica/South_Pole", "Antarctica/McMurdo");
		zoneMappings.put("Arctic/Longyearbyen", "Europe/Oslo");
		zoneMappings.put("Asia/Ashkhabad", "Asia/Ashgabat");
		zoneMappings.put("Asia/Calcutta", "Asia/Kolkata");
		zoneMappings.put("Asia/Chungking", "Asia/Chongqing");
		zoneMappings.put("Asia/Dacca", "Asia/Dhaka");
		zoneMappings.put("Asia/Istanbul", "Europe/Istanbul");
		zoneMappings.put("Asia/Katmandu", "Asia/Kathmandu");
		zoneMappings.put("Asia/Macao", "Asia/Macau");
		zoneMappings.put("Asia/Saigon", "Asia/Ho_Chi_Minh");
		zoneMappings.put("Asia/Tel_Aviv", "Asia/Jerusalem");
		zoneMappings.put("Asia/Thimbu", "Asia/Thimphu");
		zoneMappings.put("Asia/Ujung_Pandang", "Asia/Makassar");
		zoneMappings.put("Asia/Ulan_Bator", "Asia/Ulaanbaatar");
		zoneMappings.put("Atlantic/Faeroe", "Atlantic/Faroe");
		zoneMappings.put("Atlantic/Jan_Mayen", "Europe/Oslo");
		zoneMappings.put("Australia/ACT", "Australia/Sydney");
		zoneMappings.put("Australia/Canberra", "Australia/Sydney");
		zoneMappings.put("Australia/LHI", "Australia/Lord_Howe");
		zoneMappings.put("Australia/NSW", "Australia/Sydney");
		zoneMappings.put("Australia/North", "Australia/Darwin");
		zoneMappings.put("Australia/Queensland", "Australia/Brisbane");
		zoneMappings.put("Australia/South", "Australia/Adelaide");
		zoneMappings.put("Australia/Tasmania", "Australia/Hobart");
		zoneMappings.put("Australia/Victoria", "Australia/Melbourne");
		zoneMappings.put("Australia/West", "Australia/Perth");
		zoneMappings.put("Australia/Yancowinna", "Australia/Broken_Hill");
		zoneMappings.put("Brazil/Acre", "America/Rio_Branco");
		zoneMappings.put("Brazil/DeNoronha", "America/Noronha");
		zoneMappings.put("Brazil/East", "America/Sao_Paulo");
		zoneMappings.put("Brazil/West", "America/Manaus");
		zoneMappings.put("Canada/Atlantic", "America/Halifax");
		zoneMappings.put("Canada/Central", "America/Winnipeg");
		zoneMappings.put("Canada/East-Saskatchewan", "America/Regina");
		zoneMappings.put("Canada/Eastern", "America/Toronto");
		zoneMappings.put("Canada/Mountain", "America/Edmonton");
		zoneMappings.put("Canada/Newfoundland", "America/St_Johns");
		zoneMappings.put("Canada/Pacific", "America/Vancouver");
		zoneMappings.put("Canada/Saskatchewan", "America/Regina");
		zoneMappings.put("Canada/Yukon", "America/Whitehorse");
		zoneMappings.put("Chile/Continental", "America/Santiago");
		zoneMappings.put("Chile/EasterIsland", "Pacific/Easter");
		// Bare keys like this one contain no slash, so zonePattern cannot catch them; without the
		// entry the description would go straight to TimeZone.getTimeZone.
		zoneMappings.put("Cuba", "America/Havana");
		zoneMappings.put("Egypt", "Africa/Cairo");
		zoneMappings.put("Eire", "Europe/Dublin");
		zoneMappings.put("Europe/Belfast", "Europe/London");
		zoneMappings.put("Europe/Bratislava", "Europe/Prague");
		zoneMappings.put("Europe/Guernsey", "Europe/London");
		zoneMappings.put("Europe/Isle_of_Man", "Europe/London");
		zoneMappings.put("Europe/Jersey", "Europe/London");
		zoneMappings.put("Europe/Ljubljana", "Europe/Belgrade");
		zoneMappings.put("Europe/Mariehamn", "Europe/Helsinki");
		zoneMappings.put("Europe/Nicosia", "Asia/Nicosia");
		zoneMappings.put("Europe/Podgorica", "Europe/Belgrade");
		zoneMappings.put("Europe/San_Marino", "Europe/Rome");
		zoneMappings.put("Europe/Sarajevo", "Europe/Belgrade");
		zoneMappings.put("Europe/Skopje", "Europe/Belgrade");
		zoneMappings.put("Europe/Tiraspol", "Europe/Chisinau");
		zoneMappings.put("Europe/Vatican", "Europe/Rome");
		zoneMappings.put("Europe/Zagreb", "Europe/Belgrade");
		zoneMappings.put("GB", "Europe/London");
		zoneMappings.put("GB-Eire", "Europe/London");
		zoneMappings.put("Hongkong", "Asia/Hong_Kong");
		zoneMappings.put("Iceland", "Atlantic/Reykjavik");
		zoneMappings.put("Iran", "Asia/Tehran");
		zoneMappings.put("Israel", "Asia/Jerusalem");
		zoneMappings.put("Jamaica", "America/Jamaica");
		zoneMappings.put("Japan", "Asia/Tokyo");
		zoneMappings.put("Kwajalein", "Pacific/Kwajalein");
		zoneMappings.put("Libya", "Africa/Tripoli");
		zoneMappings.put("Mexico/BajaNorte", "America/Tijuana");
		zoneMappings.put("Mexico/BajaSur", "America/Mazatlan");
		zoneMappings.put("Mexico/General", "America/Mexico_City");
		zoneMappings.put("NZ", "Pacific/Auckland");
		zoneMappings.put("NZ-CHAT", "Pacific/Chatham");
		zoneMappings.put("Navajo", "America/Denver");
		zoneMappings.put("PRC", "Asia/Shanghai");
		zoneMappings.put("Pacific/Ponape", "Pacific/Pohnpei");
		zoneMappings.put("Pacific/Samoa", "Pacific/Pago_Pago");
		zoneMappings.put("Pacific/Truk", "Pacific/Chuuk");
		zoneMappings.put("Pacific/Yap", "Pacific/Chuuk");
		zoneMappings.put("Poland", "Europe/Warsaw");
		zoneMappings.put("Portugal", "Europe/Lisbon");
		zoneMappings.put("ROC", "Asia/Taipei");
		zoneMappings.put("ROK", "Asia/Seoul");
		zoneMappings.put("Singapore", "Asia/Singapore");
		zoneMappings.put("Turkey", "Europe/Istanbul");
		zoneMappings.put("US/Alaska", "America/Anchorage");
		zoneMappings.put("US/Aleutian", "America/Adak");
		zoneMappings.put("US/Arizona", "America/Phoenix");
		zoneMappings.put("US/Central", "America/Chicago");
		zoneMappings.put("US/East-Indiana", "America/Indiana/Indianapolis");
		zoneMappings.put("US/Eastern", "America/New_York");
		zoneMappings.put("US/Hawaii", "Pacific/Honolulu");
		zoneMappings.put("US/Indiana-Starke", "America/Indiana/Knox");
		zoneMappings.put("US/Michigan", "America/Detroit");
		zoneMappings.put("US/Mountain", "America/Denver");
		zoneMappings.put("US/Pacific", "America/Los_Angeles");
		zoneMappings.put("US/Pacific-New", "America/Los_Angeles");
		zoneMappings.put("US/Samoa", "Pacific/Pago_Pago");

		zoneMappings.put("W-SU", "Europe/Moscow");
		// These keys collapse GMT spellings to "UTC". That is the same string toTimeZoneId returns
		// for a null description and pickBestZoneId returns for any candidate ending in "UTC".
		zoneMappings.put("GMT", "UTC");
		zoneMappings.put("Etc/GMT", "UTC");
		zoneMappings.put("Etc/UTC", "UTC");

		// additional zone aliases
		zoneMappings.put("(GMT+0100) Westeurop\u00e4ische Normalzeit", "Europe/Paris");
		
		// @formatter:on
	}


	/**
	 * Resolves a description in a fixed order. Null gives "UTC". An exact map key gives its value.
	 * Otherwise the first region id found anywhere in the text is returned; failing that, the text
	 * goes to TimeZone.getTimeZone and that zone's id is returned. Example: "(GMT+01:00) Brussels,
	 * Copenhagen, Madrid, Paris" is a key and yields "Europe/Paris". "(UTC+01:00) Europe/Berlin"
	 * is not a key, so the pattern yields "Europe/Berlin".
	 */
	public static String toTimeZoneId(String timeZoneDescription)
	{
		if (timeZoneDescription == null)
		{
			// fallback to UTC, if we don't have a timezone name
			return "UTC";
		}

		// The matcher is built up front but used only when the exact lookup misses. find()
		// searches anywhere in the text, unlike the whole-string matches() that addMapping uses.
		Matcher matcher = zonePattern.matcher(timeZoneDescription);
		if (zoneMappings.containsKey(timeZoneDescription))
		{
			// The raw map hands back Object, so the value is cast; every value this class puts
			// into the map is a String.
			return (String) zoneMappings.get(timeZoneDescription);
		}
		else if (matcher.find() && TimeZone.getTimeZone(matcher.group(1)) != null)
		{
			// Returns the matched text unchanged, so an alias id inside a longer description is
			// not translated through the map.
			return matcher.group(1);
		}

		// Reached for descriptions with no map entry and no region id in them, such as "UTC" or
		// "EST"; the result is whatever id TimeZone assigns to that text.
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneDescription);
		if (timeZone != null)
		{
			return timeZone.getID();
		}

		return TimeZone.getDefault().getID();
	}


	/**
	 * Returns a timezone id from the given list.
	 * 
	 * Instead of simply picking the first id of the list, this method prefers available ids of well known areas. An id ending with "UTC" is returned as
	 * "UTC".
	 * 
	 * @param zoneIds
	 *            The candidate ids.
	 * @return The picked id or <code>null</code> if the list is empty.
	 */
	private static String pickBestZoneId(ArrayList<String> zoneIds)
	{
		// addMapping only calls this after checking that its list is non-empty, so the null result
		// never reaches the map.
		if (zoneIds.size() == 0)
			return null;

		// the best guess is based on the area of an available id:
		// America/Asia/Europe is taken immediately, Africa/Australia/Indian/Pacific rates 2, Antarctica/Arctic/Atlantic rates 1,
		// otherwise the first id is returned

		String bestZoneId = zoneIds.get(0);
		// -1 means no candidate has been rated yet. bestZoneId still holds the first id, and that
		// id is returned as is when no later id earns a rating, even if it belongs to no listed
		// area or fails the exists check.
		int bestRating = -1;

		// Ids are scanned in list order, so the outcome depends on the order
		// TimeZone.getAvailableIDs produced. Example: for ["Africa/Lagos", "Europe/Paris"], where
		// both exist, Africa/Lagos first takes rating 2 and Europe/Paris then returns immediately.
		for (String zoneId : zoneIds)
		{
			// UTC is a special case
			if (zoneId.endsWith("UTC"))
			{
				// This is a suffix test, so any id ending in these letters, such as "Etc/UTC",
				// collapses to the plain "UTC". It ends the scan wherever it appears, unless an
				// earlier America, Asia or Europe id already returned.
				return "UTC";
			}

			// These three areas rank above every rating, so the first such id that exists ends the
			// scan even if a rated id was found earlier.
			if (zoneId.startsWith("America/") || zoneId.startsWith("Asia/") || zoneId.startsWith("Europe/"))
			{
				// The prefix alone is not enough: an id that AssetComponentLoader.exists rejects
				// is skipped, because its prefix matches none of the rating checks below.
				if (AssetComponentLoader.exists(zoneId))
				{
					return zoneId;
				}
			}

			// rating 2
			if (bestRating < 2
				&& (zoneId.startsWith("Africa/") || zoneId.startsWith("Australia/") || zoneId.startsWith("Indian/") || zoneId.startsWith("Pacific/")))
			{
				// The bestRating < 2 guard keeps the first existing id of this group. A later
				// Pacific id does not replace an earlier Africa id.
				if (AssetComponentLoader.exists(zoneId))
				{
					// Once rating 2 is set, the bestRating <= 0 test below closes the rating-1
					// branch, so an Antarctica, Arctic or Atlantic id can no longer displace this
					// choice.
					bestRating = 2;
					bestZoneId = zoneId;
					continue;
				}
			}

			// rating 1
			if (bestRating <= 0 && (zoneId.startsWith("Antarctica/") || zoneId.startsWith("Arctic/") || zoneId.startsWith("Atlantic")))
			{
				if (AssetComponentLoader.exists(zoneId))
				{
					// Rating 1 is taken only while nothing has been rated. The first existing id
					// of this group keeps it, and a later existing rating-2 id can still replace
					// it.
					bestRating = 1;
					bestZoneId = zoneId;
					continue;
				}
			}
		}
		// Reached only when no id ended in "UTC" and no existing America, Asia or Europe id
		// appeared. The result is the best rated id or, with no rating, the first id of the list.
		return bestZoneId;
	}


	/**
	 * Creates a new translation between the given <code>timeZoneDescription</code> and a compatible time zone id. The mapping tries all available timezone
	 * ids for the given raw offset and applies the rules to find the best match. Nothing is added if the description is empty, already mapped or a valid
	 * zone id.
	 * 
	 * @param timeZoneDescription
	 *            The description to be translated.
	 * @param rawOffset
	 *            The raw offset from UTC in milliseconds.
	 * @param dstOffset
	 *            The offset from UTC in milliseconds during daylight saving time.
	 * @param verify
	 *            If set, only zones using daylight saving time with matching savings are considered. If not set, only zones without daylight saving time
	 *            are considered.
	 * @param hasDstTime
	 *            Compared against whether a zone is in daylight saving time at the reference date.
	 */
	public static void addMapping(String timeZoneDescription, long rawOffset, long dstOffset, boolean verify, boolean hasDstTime)
	{
		// if a translation is already available or this is a valid timezone. In both cases we don't need to add the translation
		if (TextUtils.isEmpty(timeZoneDescription) || zoneMappings.get(timeZoneDescription) != null || (TimeZone.getTimeZone(timeZoneDescription) != null && zonePattern
			.matcher(timeZoneDescription).matches()))
			return;

		// get all ids that could match the given raw offset
		String[] availableZoneIds = TimeZone.getAvailableIDs((int) rawOffset);

		// We keep the ones that match all rules in this list
		// We still might have more than one match.
		ArrayList<String> matchingZoneIds = new ArrayList<String>();

		// loop over all available ids and find matches according to the rules we have
		for (String zoneId : availableZoneIds)
		{
			// The early return above skips empty or null descriptions, descriptions that already
			// have a map entry, and descriptions that are themselves a whole region id. Candidates
			// come from TimeZone.getAvailableIDs for the raw offset cast to int milliseconds. Each
			// candidate is loaded as a TimeZone so its DST rules can be compared.
			TimeZone zone = TimeZone.getTimeZone(zoneId);

			// match offsets first
			boolean usesDST = zone.useDaylightTime();

			// With verify set, a DST zone is kept only when its savings equal the distance between
			// the two offsets and its DST state at referenceDate differs from hasDstTime. Example:
			// rawOffset 3600000 and dstOffset 7200000 give 3600000, so a zone saving one hour
			// passes the first test; if it is in DST at the reference instant, hasDstTime must be
			// false for it to be kept. Math.abs on both sides ignores the sign of the difference.
			if (verify && usesDST)
			{
				// use a fixed reference date (2011-07-01) because TimeZone is based on the current date
				boolean isDST = zone.inDaylightTime(referenceDate);

				// skip the zone if the savings amount doesn't match or the DST state isn't different from hasDstTime
				if (Math.abs(zone.getDSTSavings()) != Math.abs(dstOffset - rawOffset) || !(isDST ^ hasDstTime))
					continue;

				// we have a match, store the zone
				matchingZoneIds.add(zoneId);
			}
			else
			{
				// without verification only zones that don't use DST match
				if (!verify && !usesDST)
				{
					// we have a match, store the zone
					matchingZoneIds.add(zoneId);
				}
			}
		}

		// When no candidate passes, nothing is stored, and toTimeZoneId keeps using its fallbacks
		// for this description.
		if (matchingZoneIds.size() > 0)
		{
			// pick the best matching id
			String bestZoneId = pickBestZoneId(matchingZoneIds);

			// add the translation
			if (zoneMappings.put(timeZoneDescription, bestZoneId) == null)
			{
				// put returns the previous value. Since the early return rules out an existing
				// entry, the message records a newly added translation.
				Log.v("org.dmfs.mimedir.icalendar.TimeZoneMapper", "added mapping from " + timeZoneDescription + " to " + bestZoneId);
			}
		}
	}
}
