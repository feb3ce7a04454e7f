// Stand-in for the platform API.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    String getLocaleValue();
}
