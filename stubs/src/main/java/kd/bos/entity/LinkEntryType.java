// Stand-in for the platform API.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
