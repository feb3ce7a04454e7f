// Stand-in for the platform API.
package kd.bos.list;

public enum SeqColumnType {
    NotSeq
}
