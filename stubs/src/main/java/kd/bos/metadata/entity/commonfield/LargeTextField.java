// Stand-in for the platform API.
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends Field<Object> {
}
