// Stand-in for the platform API.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
