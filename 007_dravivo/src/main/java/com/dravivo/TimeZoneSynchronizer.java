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

/**
 * Brings System.TimeZone objects into line with the JVM's time zone IDs, creating or updating them
 * as needed.
 */
public class TimeZoneSynchronizer {

	/** Core object instance. */
	private final ICore core;

	/**
	 * Constructor.
	 * 
	 * @param core
	 *            The core object.
	 */
	protected TimeZoneSynchronizer(ICore core) {
		this.core = core;
	}

	/**
	 * Creates and synchronizes the project's TimeZone objects. Ensures they all exist and are set up properly.
	 * 
	 * @throws CoreException
	 */
	protected void synchronize(IContext context) throws CoreException {
		// From the existing TimeZone objects create a map of code -> object
		Map<String, IDravivoObject> objectByCode = Maps.newHashMap();
		for (IDravivoObject iDravivoObject : core.retrieveXPathQuery(context, "//System.TimeZone")) {
			objectByCode.put((String) iDravivoObject.getValue(context,
					"Code"), iDravivoObject);
		}

		Set<String> deduplicationSet = Sets.newHashSet();
		List<IDravivoObject> objectsToCommit = Lists.newArrayList();

		for (String code : TimeZone.getAvailableIDs()) {
			// Calculate descriptions from the standard TZ names
			int separator = code.indexOf('/');
			if (separator == -1)
				continue; // we do not care for timezones without a continent/region
			String continent = code.substring(0, separator).replace('_', ' ');
			String region = code.substring(separator + 1).replace('_', ' ');
			// From the Etc and SystemV groups, only the "UTC" region is kept; "Etc/GMT+5" is
			// skipped.
			if ("Etc".equals(continent) || "SystemV".equals(continent)) {
				// skip the Etc and SystemV groups, except UTC
				if (!"UTC".equals(region))
					continue;
			}
			

			// Prevents a code from being processed twice if it appears more than once in the ID
			// list.
			if (!deduplicationSet.contains(code)) {
				// get time zone:
				TimeZone tz = TimeZone.getTimeZone(code);

				// use the standard offset, without daylight saving time
				int tzOffset = tz.getRawOffset();

				// get hours and minutes
				int tzOffsetMinutes = Math.abs(tzOffset) / (1000 * 60) % 60;
				int tzOffsetHours = Math.abs(tzOffset) / (1000 * 60) / 60;

				String tzOffsetText = String.format("GMT%s%02d:%02d", tzOffset < 0 ? "-" : "+", tzOffsetHours, tzOffsetMinutes);
				// The continent argument has no matching placeholder, so only the offset and
				// region appear, for example "(GMT+01:00) Amsterdam".
				String description = String.format("(%s) %s", tzOffsetText, region, continent);

				if (!objectByCode.containsKey(code)) {
					// We're missing this code, need to create it
					IDravivoObject newObject = core.instantiate(context, "System.TimeZone");
					newObject.setValue(context, "Code", code);
					newObject.setValue(context, "Description", description);
					newObject.setValue(context, "RawOffset", tzOffset);
					objectsToCommit.add(newObject);
				}
				else {
					IDravivoObject object = objectByCode.get(code);
					if (!description.equals(object.getValue(context, "Description"))
							|| tzOffset != (int) (Integer) object.getValue(context, "RawOffset")) {
						// Update description
						object.setValue(context, "Description", description);
						object.setValue(context, "RawOffset", tzOffset);
						objectsToCommit.add(object);
					}
				}
				deduplicationSet.add(code);
			}
		}
		// Commits only objects that were created or changed.
		core.commit(context, objectsToCommit);
	}
}
