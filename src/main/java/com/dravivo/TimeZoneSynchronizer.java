/*
 * Creates or updates one System.TimeZone record for each zone ID the JVM reports, keyed by its
 * code, with a description built from the raw offset and the city. Records for IDs the JVM no
 * longer lists are left untouched, and only new or changed records are committed.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class TimeZoneSynchronizer {

	private final ICore core;

	protected TimeZoneSynchronizer(ICore core) {
		this.core = core;
	}

	/**
	 * Keeps the time zones in the database in line with
	 * java.util.TimeZone.getAvailableIDs().
	 *
	 * @param context
	 *            The context
	 * @throws CoreException
	 *             Exception during synchronization
	 */
	protected void synchronizeTimeZones(IContext context)
			throws CoreException {
		Map<String, IDravivoObject> timeZones = Maps.newHashMap();
		for (IDravivoObject obj : core.retrieveXPathQuery(context, "//System.TimeZone"))
			timeZones.put((String) obj.getValue(context, "Code"), obj);
		Set<String> usedIDs = Sets.newHashSet();
		List<IDravivoObject> changedObjects = Lists.newArrayList();
		// IDs without a slash, such as UTC or EST, are skipped; the Etc and SystemV groups are
		// skipped too, except their UTC entry.
		for (String zoneCode : TimeZone.getAvailableIDs()) {
			int separatorIndex = zoneCode.indexOf('/');
			if (separatorIndex != -1) {
				// Underscores become spaces for display, so a city part New_York reads New York.
				String continent = zoneCode.substring(0, separatorIndex).replace('_', ' ');
				String city = zoneCode.substring(separatorIndex + 1).replace('_', ' ');
				//skip Etc and SystemV zones except UTC
				if (("Etc".equals(continent) || "SystemV".equals(continent)) && !"UTC".equals(city))
					continue;
				// Guards against handling an ID twice within one run.
				if (!usedIDs.contains(zoneCode)) {
					usedIDs.add(zoneCode);
					TimeZone timeZone = TimeZone.getTimeZone(zoneCode);
					// Raw offset in milliseconds, without daylight saving. Example: 19800000 ms is
					// 330 minutes, so 5 hours 30, formatted GMT+05:30; a negative offset gets a
					// minus sign.
					int offset = timeZone.getRawOffset();
					int offsetMinutes = Math.abs(offset) / 60000 % 60;
					int offsetHours = Math.abs(offset) / 60000 / 60;
					String signString = offset < 0 ? "-" : "+";
					String offsetString = String.format("GMT%s%02d:%02d", new Object[] {signString,
							Integer.valueOf(offsetHours), Integer.valueOf(offsetMinutes)});
					// Only two placeholders exist, so the description holds the offset and the
					// city, for example (GMT+05:30) Kolkata; the continent does not appear.
					String name = String.format("(%s) %s", new Object[] {offsetString, city,
							continent});
					if (!timeZones.containsKey(zoneCode)) {
						IDravivoObject obj = core.instantiate(context, "System.TimeZone");
						obj.setValue(context, "Code", zoneCode);
						obj.setValue(context, "Description", name);
						obj.setValue(context, "RawOffset", Integer.valueOf(offset));
						changedObjects.add(obj);
					} else {
						IDravivoObject obj = timeZones.get(zoneCode);
						// An existing record is changed only when its description or stored offset
						// differs.
						if (!name.equals(obj.getValue(context, "Description"))
								|| offset != ((Integer) obj.getValue(context, "RawOffset")).intValue()) {
							obj.setValue(context, "Description", name);
							obj.setValue(context, "RawOffset", Integer.valueOf(offset));
							changedObjects.add(obj);
						}
					}
				}
			}
		}
		core.commit(context, changedObjects);
	}

}
