// Stand-in for the platform API.
package kd.bos.ext.hr.metadata.prop;

/** Marks a reference to a query entity. */
public interface IQueryProp {
}
