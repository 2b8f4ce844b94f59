/*
 * Splits a path of the form start/association/object/... into its start object name and a list of
 * association-and-object steps, and keeps the raw text after the first "/" as the steps path. The
 * getters cut that steps path at its last "/" to give the association part, the end object and the
 * part before it. Equality, hashing and toString depend only on the start name and the steps path.
 */
package com.dravivo.util.paths;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MetaObjectPath {
	private final String startMetaObjectName;
	private final List<MetaObjectPathStep> steps;
	private final String stepsPath;

	public MetaObjectPath(String pathWithOrWithoutStartMetaObject) {
		// With no "/" the whole input becomes the start name and the steps path is "", so steps is
		// empty and isReferencePath is false.
		this.startMetaObjectName = StringUtils.substringBefore(pathWithOrWithoutStartMetaObject, "/");
		this.stepsPath = StringUtils.substringAfter(pathWithOrWithoutStartMetaObject, "/");
		this.steps = !"".equals(stepsPath) ? getMetaObjectPathSteps(Lists.newArrayList(stepsPath.split("/")))
				: new ArrayList<MetaObjectPathStep>();
	}

	private List<MetaObjectPathStep> getMetaObjectPathSteps(final List<String> stepNames) {
		// Step names are paired two by two into association and object; with an odd count the last
		// pair has one element and get(1) throws IndexOutOfBoundsException. Lists.transform
		// returns a view, so the pairs are converted each time the list is read.
		final List<List<String>> pairs = Lists.partition(stepNames, 2);
		return Lists.transform(pairs, new Function<List<String>, MetaObjectPathStep>() {
			@Override
			public MetaObjectPathStep apply(List<String> input) {
				return new MetaObjectPathStep(input.get(0), input.get(1));
			}

		});
	}

	public String getStartMetaObjectName() {
		return startMetaObjectName;
	}

	public List<MetaObjectPathStep> getSteps() {
		return steps;
	}

	public String getStepsPath() {
		return stepsPath;
	}

	public String getAssociationPath() {
		// For steps path "Mod.Order_Customer/Mod.Customer" this gives "Mod.Order_Customer"; when
		// the steps path has no "/" it is returned whole.
		return StringUtils.substringBeforeLast(stepsPath, "/");
	}

	public boolean isReferencePath() {
		return steps.size() > 0;
	}

	public String getAllButEndMetaObjectName() {
		return startMetaObjectName + "/" + StringUtils.substringBeforeLast(stepsPath, "/");
	}

	public String getEndMetaObjectName() {
		// Returns "" when the steps path has no "/".
		return StringUtils.substringAfterLast(stepsPath, "/");
	}

	public String getPathWithoutStartMetaObject() {
		return !"".equals(stepsPath) ? stepsPath : startMetaObjectName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((startMetaObjectName == null) ? 0 : startMetaObjectName.hashCode());
		result = prime * result + ((stepsPath == null) ? 0 : stepsPath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MetaObjectPath other = (MetaObjectPath) obj;
		if (startMetaObjectName == null) {
			if (other.startMetaObjectName != null)
				return false;
		} else if (!startMetaObjectName.equals(other.startMetaObjectName))
			return false;
		if (stepsPath == null) {
			if (other.stepsPath != null)
				return false;
		} else if (!stepsPath.equals(other.stepsPath))
			return false;
		return true;
	}

	@Override
	public String toString() {
		if (!"".equals(stepsPath)) {
			return startMetaObjectName + "/" + stepsPath;
		} else {
			return startMetaObjectName;
		}
	}
}
