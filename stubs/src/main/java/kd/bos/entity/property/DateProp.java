// Stand-in for the platform API.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    public DateProp(String name, String alias) {
        super(name, alias);
    }
}
