// Stand-in for the platform API.
package kd.bos.metadata.entity;

public class EntryEntity extends EntityItem<Object> {
}
