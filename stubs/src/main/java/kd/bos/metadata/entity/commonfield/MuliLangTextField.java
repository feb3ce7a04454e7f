// Stand-in for the platform API.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends Field<Object> {
}
