// Stand-in for the platform API.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {
}
