package kd.bos.form;

/**
 * Stand-in for the platform's proxy that sends actions to the client; the stand-in records them.
 */
public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
