// Stand-in for the platform API.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
