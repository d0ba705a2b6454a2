package org.eclipse.zest.core.viewers;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Stand-in for Zest's content provider of the same name: getElements gives the entities, and this
 * the relationships from one entity to another.
 */
public interface IGraphEntityRelationshipContentProvider extends IStructuredContentProvider {

	/** Gives the relationships from source to destination, or null for none. */
	Object[] getRelationships(Object source, Object destination);
}
