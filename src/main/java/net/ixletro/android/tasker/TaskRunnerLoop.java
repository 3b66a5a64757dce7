/*
 * Runs the service's task executor until no work remains or the service sets timeToLeave. Each
 * pass picks a runnable task under the tasks lock, runs that task's current action and reads the
 * result code to advance, repeat, jump, stop or park the task in groupTasks; a result can also
 * insert a substitute action or start a child task. With nothing chosen it waits on pending keys,
 * speech, a location fix or queued tasks before trying to stop the service. At the end of a pass,
 * parked tasks whose keys are no longer waited on are resumed.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Bundle;

import java.util.regex.Pattern;

final class TaskRunnerLoop implements Runnable
{
	final ExecuteService service;

	TaskRunnerLoop (ExecuteService eservice)
	{ service = eservice; }

	@Override
	public final void run()
	{
		boolean done = false;
		// counter counts passes so the cache is cleared once it exceeds 500 and then restarts from
		// 0; eqTimes counts failed stop attempts since an action last ran.
		int counter = 0, eqTimes = 0;

		TaskerLog.logInfo("E","run");
		for (; !done && !service.timeToLeave;)
		{
			int localStartId;
			ActionResult acr;
			ActionStatus as;
			Task next;
			boolean waitNeeded = false;

			localStartId = service.lastStartId;

			int nextCounter = counter + 1;

			acr = null;
			next = null;
			as = null;

			boolean rtn = false;
			try
			{
			if (counter > 500)
			{
				ExecuteService.clearCache ();
				nextCounter = 0;
			}

			service.waitForPreviousScene ();

			// next highest priority for which could run
			synchronized (service.tasks)
			{
				// Removal and choice happen under one lock so code that also locks the task list
				// cannot change it between them; the start id is read at the same moment.
				ExecuteService.removeFinishedTasks (service);
				next = service.chooseNextTask ();
				localStartId = service.lastStartId;
			}
			}
			catch (Exception ee)
			{service.reportPrefsError (1, "ttl: " + service.timeToLeave, ee); ExecuteService.clearTaskQueue(service); }

			// counter advances even when choosing threw, so a failing pass still counts toward the
			// cache clear.
			counter = nextCounter;

			// The idle checks go in order: pending keys, unfinished speech, an unfinished fix,
			// then tasks queued but not runnable; the stop attempt is made only when all are
			// clear.
			if (next == null)
			{
        	TaskerLog.logInfo("E", "nothing chosen, check exit");
      		try
      			{
      			if (!service.waitingKeys.isEmpty())
      			{
      				service.waitForPendingKeys ();
      			}
      			else
      			if (!service.isTtsDone())
    			{
    				TaskerLog.logInfo("E", "TTS (continued) not finished, wait a little");
    				service.waitFor(200L);
    			}
      			else
      			if (!service.checkFixFinished())
    			{
    				TaskerLog.logInfo("E", "Fix (continued) not finished, wait a little");
    				service.waitFor(1000L);
    			}
      			else
      			if (service.taskCount() != 0)
      			{
      				TaskerLog.logInfo("E", "something in queue but nothing chosen, wait a bit");
      				service.waitFor(300L);
      			}
      			else
     			{
				TaskerLog.logInfo("E", "exe sync stoplock");
      			synchronized (ExecuteService.stopLock)
                {
					TaskerLog.logInfo("E", "exe insync stoplock");
					// A false result keeps the loop running; on the sixth false result since an
					// action last ran, the work thread is marked stopping and the loop ends
					// anyway.
					rtn = service.stopSelfSafely(service.lastStartId);
					done = rtn;
					TaskerLog.logInfo("E", "stopSelf: " + service.lastStartId + " alldone: " + rtn + " eqtimes: " + eqTimes);

					if (!rtn)
					{
						eqTimes++;
						if (eqTimes > 5)
						{
							WorkThread.setStopping(service.workThread, true);
							TaskerLog.logInfo("E", "no intents arrived for half a second, stop");
							done = true;
							// continue goes straight to the loop test, which ends because done is
							// true, skipping the later wait and the wait-task check.
							continue;
						}
						else
                            waitNeeded = true;
					}
               	}
	 			TaskerLog.logInfo ("E", "exe postsync stoplock");
     			// The 100 ms wait is made after stopLock is released, so the lock is not held
     			// while sleeping.
     			if (waitNeeded) service.waitFor(100L);
       			}
      			}
        	catch (Exception ee)
        	{
        		service.reportPrefsError (10, "checkExit", ee);
        	}
     		}
     		else
        	{
				TaskerLog.logInfo("E", "execute task: " + next.getNameOrId());
				// The start time is stamped only while it is still 0, so later actions of the same
				// task keep the first value; the elapsed seconds are then exposed under both the
				// upper- and lower-case name.
				if (next.getStartTime() == 0)
					next.setStartTime(System.currentTimeMillis());
				final String sQtime = Integer.toString (next.getElapsedSeconds());
                next.putVariable("%QTIME", sQtime);
                next.putVariable("%qtime", sQtime);

				int acn = next.getCurrentIndex();
				TaskAction ta = next.getCurrentAction();

				as = ActionStatus.OK;

				// A disabled action still goes through checkAndRunAction; the Disabled status only
				// changes what is logged and leaves the task's error flag untouched.
				if (!ta.isEnabled())
					as = ActionStatus.Disabled;

				try
				{
					acr = null;

					service.notifyActionEvent (next.getResultCode(), acn, ta.getCode() , next.getFlags());

					acr = ExecuteService.checkAndRunAction(service, next, ta, acn, localStartId)	;

					// negative codes are special results, anything else is the index to go to
					switch (acr.code)
					{
					 // Skips to the end of the block bounded by action codes 39 and 40, then steps
					 // past it.
					 case -6:
					 	{
			 	    	ExecuteService.skipToEndOfBlock (next, 39, -1, 40, true);
						next.advanceAction();
					 	break;
					 	}

					 // An action that reports errors ends the task with status Err; otherwise the
					 // error flag is set, the status becomes ErrIgnore and the case falls into the
					 // -5 branch to advance.
					 case -3:
					  	{
							TaskerLog.logInfo("E","result: stop task (error)");

							if (ta.isReportErrors())
                            {
                        		as = ActionStatus.Err;
								next.setEnded(true);
								break;
							}
                            TaskerLog.logInfo("E","action doesn't want stop on error");
                            next.setError(1);
			                as = ActionStatus.ErrIgnore;
					  	}
					  	// fall through: carry on with the next action

					 case -5:
					  	{
						TaskerLog.logInfo("E","result: ok (ignore wait)");
						next.advanceAction();
						break;
					  	}

					 // Ends the task without the error flag.
					 case -4:
					  	{
						TaskerLog.logInfo("E","result: stop task no error");
						next.setEnded(false);
						break;
					  	}

					 // The index is left unchanged, so the same action runs on the next pass;
					 // doAgain below also holds back the finished notification.
					 case -2:
					 	{
						TaskerLog.logInfo("E","result: do again");
						break;
					 	}

					 // The action's display text is its wait key: with no key, or a key not in
					 // waitingKeys, the task moves on; otherwise it stays on this action and is
					 // parked in groupTasks until the wait check releases it.
					 case -1:
					  	{
						String gk = ActionSpecs.getDisplayText(service, ta, next.getTaskVars(), next.getTaskId());
						synchronized (service.waitingKeys)
        				{
							if (gk == null)
							{
								TaskerLog.logInfo("E","no wait key, next action");
								next.advanceAction();
							}
							else
							if (!service.waitingKeys.contains(gk))
							{
								TaskerLog.logConditionalError ("E", !ActionSpecs.isPluginCode(ta.getCode()), "no wait data for " + gk);
								next.advanceAction();
							}
							else
							{
								TaskerLog.logInfo("E","add wait task");
								service.groupTasks.put (gk, next);
							}
        				}
						break;
					  	}

                     default:
					  	{
						// Any non-negative code is the target index; forward jumps reset nothing.
						int nextAction = next.getCurrentIndex();
						TaskerLog.logInfo("E","goto: " + nextAction + " -> " + acr.code);

						// A backward jump resets each action from the current index down to, but
						// not including, the target; from 5 to 2 that resets 5, 4 and 3.
						if (acr.code < nextAction)
						{
							int idDepth;

							idDepth = nextAction;

							// reset the actions being jumped back over
							while (idDepth > acr.code)
							{
								next.getAction (idDepth).reset();
								idDepth--;
							}

							// reset the target's counter unless it is action code 39
							TaskAction target = next.getAction (acr.code);
							if (target.getCode() != 39)
								target.resetCounter ();
						}

						// do the goto
						next.setCurrentIndex(acr.code);
						break;
					  	}
					}

					// A substitute action takes precedence, so a result carrying both never starts
					// the child task.
					if (acr.substituteAction != null)
					{
						TaskerLog.logInfo("E","do substitute action");
						next.insertAction (acr.substituteAction, next.getCurrentIndex());
					}
					else
					if (acr.childTask != null)
					{
						// launch task
						Task newTask = null;
						Task parent = next;
						Task child = acr.childTask;
						int extrasFlags = 0;
						// The parent records the child's id and passes on its base time only when
						// the child's priority is at least the parent's: parent 5 with child 5 is
						// flagged, child 4 is not.
						boolean wantFlag = child.getPriority() >= parent.getPriority();

						// Handle mode is passed on to the child as bit 8 of the extras flags.
						if (parent.isHandleMode())
							extrasFlags |= 8;

						Intent childIntent = ExecuteService.buildTaskIntent (service, child, extrasFlags, -1, parent.getTaskId(),
								null,
								VariableStore.getCallerList(parent.getTaskVars()),
								Task.callerTag(parent, "task"),
								(child.hasTaskVars()) ? child.getTaskVars() : null);

						synchronized (service.tasks)
						{
 							// The child goes through the same path as an incoming intent;
 							// rejection ends the parent with status Err.
 							newTask = service.handleNewTask (childIntent.getExtras(), false);
							if (newTask == null)
						    {
							    TaskerLog.logInfo("E","child rejected");
							    next.setEnded(true	);
							    as = ActionStatus.Err;
						    }
    						else
							{
								if (wantFlag)
								{
									TaskerLog.logInfo("E","child accepted, exe ID " + newTask.getResultCode());
									next.addFlaggedId(newTask.getResultCode());
									newTask.setBaseTime(next.getBaseTime());
								}
							}
						}
					}

     				RunLog.addEntry (service, service.prefs, next, acn, ta, acr.logText, as);

     				boolean doAgain = (acr.code == -2);

     				// Unless disabled, the error flag follows the status: 0 for OK, 1 for Err or
     				// ErrIgnore.
     				if (as != ActionStatus.Disabled)
					{
						next.setError((as==ActionStatus.OK	) ? 0 : 1);

						// A deferred task that has not passed its last real action is marked
						// running again, except when the same action is to be repeated.
						if (!doAgain && next.isDeferred())
						{
							final int numReal = next.getRealActionCount();
							if (next.getCurrentIndex() < numReal)
								next.setRunning	 (true);
						}
					}

     				boolean waitMark = false;
            		// A task parked this pass is not reported finished here; the wait check
            		// reports it when released.
            		synchronized (service.waitingKeys)		{ waitMark = service.groupTasks.values().contains(next); }
     				if (!waitMark&& !doAgain)
    				{
    					next.setActionStatus(acn, as);
						service.notifyActionFinished (next.getResultCode(), acn, ta.getCode(), as, next.getFlags(), next.getCurrentIndex());
    				}
				}
				catch (Exception e)
				{
					// Any exception ends the task with status Exception; acr is still null if the
					// run itself threw, so the log text is then null.
					RunLog.addEntry (service, service.prefs, next, acn, ta, (acr == null) ? null : acr.logText, ActionStatus.Exception);
					service.reportPrefsError (5, "call", e);

            		if (!ExecuteService.isActive())
            			service.dropWaitTask ("Proxy Group");

					if (next != null)
						next.setEnded(true);

					next.setActionStatus (acn, ActionStatus.Exception);
					service.notifyActionFinished (next.getResultCode(), acn, ta.getCode(), ActionStatus.Exception, next.getFlags(), next.getCurrentIndex());
				}

				// Running an action resets the count of failed stop attempts.
				eqTimes = 0;
        	}

		// Runs on every pass, idle or not, except after the stop attempt gave up.
		synchronized (service.tasks)
		{
		// also check to see if any waiting tasks satisfied, need to advance, notify etc
				if (service.groupTasks == null)
				{
					TaskerLog.logError("E", "null wait tasks");
				}
				else
				if (service.groupTasks.size() > 0)
				{
					// Keys are copied to an array first because entries are removed inside the
					// loop, which would break iteration over the live key set.
					final Object [] aobjectKeys = service.groupTasks.keySet().toArray();
					final int k1 = aobjectKeys.length;
					for (int j = 0; j < k1; j++)
					{
						final String key = (String)aobjectKeys[j];

                        try
						{
							final Task waitTask = (Task) service.groupTasks.get(key);
							if (waitTask != null)
							{
								// A key still waited on leaves the task parked for a later pass.
								if (service.stillWaiting (key))
								TaskerLog.logInfo("E", "still waiting for " + key + ": " + waitTask.getNameOrId());
								else
								{
									ActionStatus as2 = ActionStatus.OK;
									TaskerLog.logInfo("E", "finished waiting for " + key + " (task " + waitTask.getNameOrId() + ")");

									final int currentActionIndex = waitTask.getCurrentIndex();

	    	 				    	TaskAction ta = waitTask.getCurrentAction();
	    	 			   		// An owner status set on the action replaces OK as the reported
	    	 			   		// status.
	    	 			   		if (ta.getOwner() != null)
	    	 						as2 = ta.getOwner();

									// For scene keys the scene's %hide_reason decides: back or
									// cancel ends the task without the error flag, accept may copy
									// %value into a key store, a pending task or a task variable
									// depending on the group, and any other reason just resumes.
									if (key.startsWith ("Scene Group "))
									{
	    	 				    		Bundle b = SceneManager.getVariables (key.replaceFirst(Pattern.quote("Scene Group "), ""));
	    	 				    		if (b != null && b.containsKey("%hide_reason"))
	    	 				    		{
	    	 				    			String hr = b.getString("%hide_reason");
	    	 				    			TaskerLog.logInfo("E", "hide reason: " + hr);
	    	 				    			if (hr.equals("back") || hr.equals("cancel"))
	    	 				    			{
	    	 				    				TaskerLog.logInfo("E", key + " ended with back/cancel, stop task");
	    	 				    				waitTask.setEnded(false);
	    	 				    			}
	    	 				    			else
	    	 				    			if (hr.equals("accept"))
	    	 				    			{
	    	 				    				TaskerLog.logInfo("E", key + " ended with accept pressed");
	    	 				    				// extract result data and roll on
	    	 	    	 				    	if (key.equals(ActionSpecs.enterKeyGroupName()))
	    	 				    				{
	    	 	    		 				    	if (b.containsKey("%value"))
	    	 	    		 				    	{
	    	 	    		 				    		String value = b.getString("%value");

	    	 	    		 				    		// The old key of that name is removed before the new
	    	 	    		 				    		// value is stored.
	    	 	    		 				    		String varName = waitTask.getCurrentAction().getStringArg(1).getValue();
	    			    		 					StreamCrypt.removeKey(varName);
	    	 	    		 				    		StreamCrypt.ensureKey(varName, value, service.prefs);
	    	 	    		 				    	}
	    	 				    				}
	    	 				    				else
	    	 				    				if (key.equals(ActionSpecs.lockGroupName()))
		    			    		 			{
		    			    		 				if (waitTask.getCurrentAction().getBoolArg(3).isSet())
		    			    		 					ExecuteService.addPendingTask(waitTask.getCurrentAction().getStringArg(1).getValue());
		    			    		 			}
	    	 				    			else
	    	 				    				if (key.equals(ActionSpecs.variableQueryGroupName()) && b.containsKey("%value"))
	    	 				    				{
	    	 				    					String value = b.getString("%value");
	    	 				    					String varName = service.resolveStringArg(waitTask.getCurrentAction (), 1, waitTask.getTaskVars());
	    	 				    					if (varName != null)
	    	 				    						VariableStore.storeVariable (service, varName, value, true, waitTask.getTaskVars(), "qWait");
	    	 				    				}
	    	 				    			}
	    	 				    		}
									}

									// Reserved variables are cleared and the task advanced for
									// every released key, including scene keys that ended the
									// task.
									VariableStore.clearReservedVars(waitTask.getTaskVars());

									waitTask.advanceAction();

									boolean notifyNecessary = true;
									// Cancelled ends without the error flag but reports Err, Error
									// ends with it, NeedRestart retreats and sends no
									// notification, and any other state applies the pending
									// extras.
									if (key.equals ("Proxy Group"))
									{
										synchronized (ExecuteService.activeLock)
										{
											TaskerLog.logInfo ("E", "proxy result: " + String.valueOf(ExecuteService.currentState));
											if (ExecuteService.currentState == ProxyState.Cancelled)
					  						{
												waitTask.setEnded(false);
					  				  			as2 = ActionStatus.Err;
					  				  			notifyNecessary = true;
					  						}
											else
                                            if (ExecuteService.currentState == ProxyState.Error)
											{
												waitTask.setEnded(true);
												as2 = ActionStatus.Err;
												notifyNecessary = true;
											}
											else
                                            if (ExecuteService.currentState == ProxyState.NeedRestart)
											{
												waitTask.retreatAction();
												notifyNecessary = false;
											}
											else
											{
												if (ExecuteService.pendingExtras != null)
													waitTask.applyExtras (ExecuteService.pendingExtras);
											}
										}
	  							  	}
									service.groupTasks.remove (key);

									// The next index is reported as the action index plus one,
									// whatever the proxy outcome.
									if (notifyNecessary)
										service.notifyActionFinished (waitTask.getResultCode(), currentActionIndex, ta.getCode(), as2, waitTask.getFlags(), currentActionIndex+1);
								}
							}
						}
						catch (Exception e)
						{
							// A failure on one key is reported and the rest are still checked.
							service.reportPrefsError (9, "waitloop/" + key, e);
						}
					}
				}
			}
		}

		// Tidy-up runs once after the loop, whether it ended by done or by timeToLeave.
		ExecuteService.exeThreadTidyUp (service);

		TaskerLog.logInfo("E","run: exited");
	}
}
