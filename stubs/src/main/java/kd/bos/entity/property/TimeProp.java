// Stand-in for the platform API.
package kd.bos.entity.property;

/** Seconds of the day. */
public class TimeProp extends FieldProp {

    private boolean startTimeRange;
    private String relateTimeRange;

    public TimeProp(String name, String alias) {
        super(name, alias, Integer.class);
    }

    public boolean isStartTimeRange() {
        return startTimeRange;
    }

    public String getRelateTimeRange() {
        return relateTimeRange;
    }

    public void setRange(boolean start, String relate) {
        this.startTimeRange = start;
        this.relateTimeRange = relate;
    }
}
