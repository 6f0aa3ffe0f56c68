package jes.beehive.mvel.context;

/** The job a calculation runs in; taskId is the thread id its online log lines go under. */
public class TaskContext {

	private String taskId;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
}
