package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.DB;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Stand-in for the platform's message centre: a sent message is recorded (tests read
 * {@link #getSentMessages}) and gets a new id.
 */
public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo message) {
        // The message is only kept in this in-memory list and is never delivered to the receivers,
        // unlike the platform's message centre, which delivers it.
        SENT.add(message);
        return DB.genLongId("t_wf_message");
    }

    /** The messages sent so far, oldest first. */
    public static List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}
