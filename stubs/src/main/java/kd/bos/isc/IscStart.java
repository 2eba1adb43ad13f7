package kd.bos.isc;

/**
 * One start recorded by the integration service stand-in: the execution or flow instance id, the
 * number of the scheme or flow started, and the arguments it was started with (a map or a list).
 */
public class IscStart {
    private final long id;
    private final String number;
    private final Object args;

    IscStart(long id, String number, Object args) {
        this.id = id;
        this.number = number;
        this.args = args;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Object getArgs() {
        return args;
    }
}
