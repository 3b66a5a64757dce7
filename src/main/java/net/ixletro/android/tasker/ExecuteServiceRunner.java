/*
 * When run, this task calls joinWorkThread on the service it was given.
 */
package net.ixletro.android.tasker;

final class ExecuteServiceRunner implements Runnable {
	final ExecuteService service;

	ExecuteServiceRunner(ExecuteService service) {
		this.service = service;
	}

	@Override
	public void run() {
		this.service.joinWorkThread();
	}
}
