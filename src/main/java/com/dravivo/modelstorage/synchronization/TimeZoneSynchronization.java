/*
 * Makes the stored System.TimeZone objects match the JVM's region-based time zone IDs. It indexes
 * the existing objects by Code, creates objects for IDs that are missing, and updates the
 * Description and RawOffset of those that differ. All changes go through one commit. Objects for
 * IDs that are no longer available are not removed.
 */
package com.dravivo.modelstorage.synchronization;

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

public class TimeZoneSynchronization {

	private final ICore core;

	protected TimeZoneSynchronization(ICore core) {
		this.core = core;
	}

	/**
	 * Creates or updates a System.TimeZone object for each available region-based time zone ID.
	 */
	protected void synchronizeTimeZones(IContext context) throws CoreException {

		Map<String, IDravivoObject> existingTimeZones = Maps.newHashMap();

		@SuppressWarnings("unchecked")
		List<IDravivoObject> timeZones = (List<IDravivoObject>) core.retrieveXPathQuery(context, "//System.TimeZone");

		for (IDravivoObject dravivoObject : timeZones) {
			String code = (String) dravivoObject.getValue(context, "Code");
			existingTimeZones.put(code, dravivoObject);
		}

		Set<String> processed = Sets.newHashSet();

		List<IDravivoObject> commitObject = Lists.newArrayList();

		// IDs without a '/', such as "EST", are skipped, so only Region/Location IDs are stored.
		for (String ID : TimeZone.getAvailableIDs()) {
			int separator = ID.indexOf('/');
			if (separator == -1)
				continue;
			String header = ID.substring(0, separator).replace('_', ' ');
			String location = ID.substring(separator + 1).replace('_', ' ');
			// Etc and SystemV IDs are dropped except when the location is UTC, so Etc/UTC is kept
			// and Etc/GMT+5 is not.
			if (("Etc".equals(header) || "SystemV".equals(header)) && !"UTC".equals(location))
				continue;
			if (processed.contains(ID))
				continue;
			processed.add(ID);
			TimeZone timezone = TimeZone.getTimeZone(ID);
			// This is the raw offset, without daylight saving. Asia/Kolkata has 19,800,000 ms,
			// which is 330 minutes, so 5 hours and 30 minutes give "(GMT+05:30) Kolkata".
			// America/St_Johns gives "(GMT-03:30) St Johns".
			int offset = timezone.getRawOffset();
			int offsetMinutes = Math.abs(offset) / 60000 % 60;
			int offsetHours = Math.abs(offset) / 60000 / 60;
			String offsetString = String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", offsetHours, offsetMinutes);
			String prettyString = String.format("(%s) %s", offsetString, location, header);
			if (!existingTimeZones.containsKey(ID)) { // add missing time zone
				IDravivoObject dravivoObject = core.instantiate(context, "System.TimeZone");
				dravivoObject.setValue(context, "Code", ID);
				dravivoObject.setValue(context, "Description", prettyString);
				dravivoObject.setValue(context, "RawOffset", offset);
				commitObject.add(dravivoObject);
			} else { // check if time zone has to be updated
				// An existing object is added to the commit only when its Description or RawOffset
				// differs, so unchanged zones are not written again.
				IDravivoObject dravivoObject = existingTimeZones.get(ID);
				if (!prettyString.equals(dravivoObject.getValue(context, "Description"))
						|| offset != (Integer) dravivoObject.getValue(context, "RawOffset")) {
					dravivoObject.setValue(context, "Description", prettyString);
					dravivoObject.setValue(context, "RawOffset", offset);
					commitObject.add(dravivoObject);
				}
			}
		}
		core.commit(context, commitObject);
	}

}
