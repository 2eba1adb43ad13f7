package kd.bos.schedule.executor;

/**
 * Stand-in for the platform's scheduler object factory: hands out the one task store.
 */
public class ObjectFactory {
    private final TaskDao taskDao = new TaskDao();

    public TaskDao getTaskDao() {
        return taskDao;
    }
}
