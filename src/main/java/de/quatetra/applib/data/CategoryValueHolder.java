/*
 * Node of a category tree: each holder has an id, a label, a parent, a depth and child values, and
 * is Serializable.
 */
package de.quatetra.applib.data;

import java.io.Serializable;
import java.util.List;

public interface CategoryValueHolder extends Serializable {

	public List<CategoryValueHolder> getCategoryValues();

	public String getId();

	public String getLabel();

	public CategoryValueHolder getParent();

	public int getDepth();

}
