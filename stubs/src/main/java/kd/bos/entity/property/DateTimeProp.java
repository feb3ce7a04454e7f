// Stand-in for the platform API.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

    private boolean startDateTimeRange;
    private String relateDateTimeRange;

    public DateTimeProp(String name, String alias) {
        super(name, alias, Date.class);
    }

    public boolean isStartDateTimeRange() {
        return startDateTimeRange;
    }

    public String getRelateDateTimeRange() {
        return relateDateTimeRange;
    }

    public void setRange(boolean start, String relate) {
        this.startDateTimeRange = start;
        this.relateDateTimeRange = relate;
    }
}
