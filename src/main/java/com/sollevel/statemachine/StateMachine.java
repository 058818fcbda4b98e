package com.sollevel.statemachine;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.util.DeviceInfo;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A state machine facilities represents a generic pattern for any implementer
 * to build a state machine that can transition from one state to another based
 * on certain events. It supports a concept of transition table that partially
 * describes a valid set of state transitions. When designing the state machine,
 * make sure you ask the following questions:
 * <p>1. What are the valid states for the machine?
 * <p>2. What event(s) cause the machine to receive state change(s)?</p>
 * <p>3. What states can the machine transition to gracefully?</p>
 * <p>This class is NOT an out of the box solution. Additional methods must be implemented as well
 * as internal variables unique to the derived class in order ensure this generic pattern
 * works.<p>
 */
public abstract class StateMachine extends HandlerThread
{
	/**
	 * Messages with this id are processed like normal events and are also purged on shutdown.
	 */
	protected static final int DELAYED_MSG_ID = 90210;
	
	private final String TAG;
	private static final int MY_EVENT = 91080;

	// application specific context
	protected final Context mContext;
	
	// the handler for all the incoming events
	private Handler mEventHandler;

	// stores the different states in the state machine
	private HashMap<String, com.sollevel.statemachine.State> mStates;
	
	// this list will allow the state machine to apply a timeout on this states.
	private HashMap<com.sollevel.statemachine.State, Timeout> mTimeouts;
	
	// the timer for timed states
	private Timer mStateTimer;
	
	// current state of the machine
	private com.sollevel.statemachine.State mCurrentState;
	
	// previous state of the machine
	private com.sollevel.statemachine.State mPreviousState;

	// the initial state of the machine
	private final com.sollevel.statemachine.State mInitialState;
	
	// the table with defined transition rules
	private TransitionTable mTransitionTbl;
	
	// the final state of the machine
	private final com.sollevel.statemachine.State mFinalState;

	// keeps track of the state of the state machine
	private boolean mRunning = false;

	/**
	 * Subclass hooks run in this order, before subclass fields are initialised: createStates,
	 * getInitialState, getFinalState, initializeTransitionTable.
	 */
	protected StateMachine(Context context, String name, String loggingTag)
	{
		super(name);
		setName(name);
		TAG = loggingTag;
		mContext = context;      
		mTransitionTbl = new TransitionTable();
		mStates = new HashMap<String, com.sollevel.statemachine.State>();
		mTimeouts = new HashMap<com.sollevel.statemachine.State, Timeout>();
		createStates();
		mInitialState = getInitialState();
		// The initial state is current but not marked active and has no timer until a transition
		// happens.
		mCurrentState = mInitialState;
		mFinalState = getFinalState();  

		// now initialize the transition table...
		initializeTransitionTable();
	}
	
	private void destroyLooper()
	{
		synchronized (this)
		{
			mEventHandler.removeMessages(MY_EVENT);
			mEventHandler.removeMessages(DELAYED_MSG_ID);//clean out all the possible pending timer msgs. 
			
			//On android 4.3 and above use quitsafely. Below 4.3 just do quit.
			if (DeviceInfo.getAndroidSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				mEventHandler.getLooper().quitSafely();
			}
			else
			{
				mEventHandler.getLooper().quit();
			}
			
			mEventHandler = null;
		}
	}
	
	/**
	 * Obtains a {@link Handler}
	 * 
	 * @return a {@link Handler}
	 */
	private Handler getHandler()
	{
		return new Handler(getLooper());
	}

	private void onStateTimer(com.sollevel.statemachine.State stateWithTimeout)
	{
		ConnectionLog.i(TAG, String.format("timeout occurred for state: %s", stateWithTimeout.getName()));
		stateWithTimeout.onTimeout();
	}
	
	// non-reentrant function, state machine should be processing only one event
	// at a time
	private void processEvent(StateMachineEvent smEvent)
	{
		if (smEvent == null)
		{
			ConnectionLog.e(TAG, "Null event received!!!");
			return;
		}
		
		Transition transition = null;
		
		try
		{
		// get the next transition based on the event that has come in
			transition = mTransitionTbl.getNextTransition(mCurrentState, smEvent);
		}
		catch (Exception e)
		{
			ConnectionLog.i(TAG, String.format("No transition for event: %s, CurrentState: %s",
			        smEvent.getName(),
			        mCurrentState));
		}
		
		if (transition != null)
		{
			// do something with the event...
			if (onEvent(smEvent))
			{
				com.sollevel.statemachine.State toState = transition.getToState();
				
				toState.setPayload(smEvent.getPayload());
				toState.setContext(smEvent.getContext());
				toState.setAccumulator(smEvent.getAccumulator());
				setNewState(toState);
			}
			else
			{
				ConnectionLog.e(TAG, String.format("Unable to transition to new state for event: %s",
				        smEvent.getName()));
			}
		}
		else if (!mTransitionTbl.isMyEvent(smEvent))
		{
			onEvent(smEvent);
		}
	}

	/**
	 * Any earlier timer is cancelled first so only one state timer runs at a time.
	 */
	private void startStateTimer(com.sollevel.statemachine.State state)
	{
		final Timeout timeout = mTimeouts.get(state);
		
		if (timeout == null)
		{
			return;
		}
		
		if (mStateTimer != null)
		{
			mStateTimer.cancel();
			mStateTimer = null;
		}
		
		mStateTimer = new Timer();
		mStateTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Fires on the Timer thread, not the handler thread, so onTimeout runs
				// concurrently with event processing.
				onStateTimer(timeout.getState());
			}
		}, timeout.getTimeout() * 1000);
		
		ConnectionLog.i(TAG, String.format("started timer for state: %s %d seconds", state.getName(), timeout.getTimeout()));
	}

	private void stopStateTimer()
	{
		if (mStateTimer != null)
		{
			mStateTimer.cancel();
		}
	}
	
	/**
	 * Must run after super.start so getLooper can block until the thread's looper exists.
	 */
	private synchronized void waitTillReady()
	{
		mEventHandler = new Handler(getLooper(), new EventCallback());
	}
	
	// add state to list of states available for this state machine
	void addState(com.sollevel.statemachine.State state)
	{
		if (state == null)
		{
			return;
		}
		
		String key = state.getName();
		
		// The first state registered under a name wins; later ones with the same name are kept
		// out.
		if (!mStates.containsKey(key))
		{
			mStates.put(state.getName(), state);
		}
	}

	// add event handling transition
	public void addTransition(Class<? extends StateMachineEvent> eventClass, com.sollevel.statemachine.State fromState, com.sollevel.statemachine.State toState)
	{
		if (fromState == null || toState == null)
		{
			ConnectionLog.e(TAG, "null parameter received. Either 'from' or 'to' state is null.");
			return;
		}
		
		Transition newTransition = new Transition(fromState, toState);
		mTransitionTbl.addTransitionForEvent(newTransition, eventClass);
		
		// make sure the states are in the list
		addState(fromState);
		addState(toState);
	}

	// define your states through this method
	protected abstract void createStates();
	
	/**
	 * Executes the {@link Runnable} on the state machine thread
	 * 
	 * @param runnable the unit of work
	 */
	public void execute(Runnable runnable)
	{
		if (mRunning)
		{
			// The runnable is not serialised with events through mEventHandler but runs on the
			// same looper, so it is still ordered after already queued messages.
			getHandler().post(runnable);
		}
		else
		{
			ConnectionLog.w(TAG, "State machine is already stopped!!!");
		}
	}

	public Context getAppContext()
	{
		return mContext;
	}

	// return current machine state
	public final com.sollevel.statemachine.State getCurrentState()
	{
		return mCurrentState;
	}

	// get the final configured state for the machine
	public abstract com.sollevel.statemachine.State getFinalState();
	
	// returns the owner name of the state machine
	public abstract String getOwnerName();
	
	// get the initial configured state for the machine
	public abstract com.sollevel.statemachine.State getInitialState();
	
	// return previous machine state
	public final com.sollevel.statemachine.State getPreviousState()
	{
		return mPreviousState;
	}

	// define the transitions for the state machine
	protected abstract void initializeTransitionTable();

	// called on the OnEnter event of the state machine
	void onEnter()
	{
		// start the initial state of the machine
		mInitialState.onEnter();      
	}

	// overrideable method for processing events 
	protected abstract boolean onEvent(StateMachineEvent smEvent);
	
	// called on the OnExit event of the state machine
	void onExit()
	{
		// exit the final state and stop the machine
		mFinalState.onExit();
		shutdown();
	}

	/**
	 * Post the event to the {@link StateMachine}
	 * 
	 * @param smEvent an instance to {@link StateMachineEvent}
	 * @return a boolean flag to indicate a successful dispatched event
	 */
	public boolean postEvent(StateMachineEvent smEvent)
	{
		return postEvent(smEvent, 0, MY_EVENT);
	}
	
	/**
	 * Posts an {@link StateMachineEvent} with a timeout delay
	 * 
	 * @param smEvent an instance to {@link StateMachineEvent}
	 * @param delayMilli the timeout delay in milliseconds
	 * @return a boolean flag to indicate a successful dispatched event
	 */
	public boolean postEvent(StateMachineEvent smEvent, long delayMilli)
	{
		return postEvent(smEvent, delayMilli, MY_EVENT);
	}
	
	/**
	 * Posts an {@link StateMachineEvent} with a timeout delay
	 * 
	 * @param smEvent an instance to {@link StateMachineEvent}
	 * @param delayMilli the timeout delay in milliseconds
	 * @param eventType the event type
	 * @return a boolean flag to indicate a successful dispatched event
	 */
	public boolean postEvent(StateMachineEvent smEvent, long delayMilli, int eventType)
	{
		Message msg;
		
		// Rejects events before start, after shutdown, or in the short window before the handler
		// exists.
		if (!mRunning || mEventHandler == null)
		{
			ConnectionLog.e(TAG, "posting event on handler that does not exist");
			return false;
		}
		
		msg = Message.obtain(mEventHandler, eventType, smEvent);
		if (delayMilli > 0)
		{
			return mEventHandler.sendMessageDelayed(msg, delayMilli);	
		}
		else
		{
			return mEventHandler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Removes an event from the event queue
	 * 
	 * @param eventType the event type
	 */
	protected void removeEvent(int eventType)
	{
		// Throws NullPointerException after shutdown because the handler is cleared.
		if (mEventHandler.hasMessages(eventType))
		{
			mEventHandler.removeMessages(eventType);
		}
	}
	
	// update the machine state to new one
	protected void setNewState(com.sollevel.statemachine.State newState)
	{
		// Self-transitions are refused, so onExit and onEnter never fire for a state re-entering
		// itself.
		if (mCurrentState.equals(newState))
		{
			// if both states are the same then something must be wrong and we should
			// ignore this transition..
			ConnectionLog.e(TAG, "not setting new state: current state and new state are same");
			return;
		}
		
		// stop the timer if there was one
		stopStateTimer();
		
		mCurrentState.setActive(false);
		mCurrentState.onExit();
		
		// set current state as previous state
		mPreviousState = mCurrentState;
		
		mCurrentState = newState;
		
		ConnectionLog.i(TAG, String.format("%s => %s", mPreviousState.getName(), mCurrentState.getName()));
		
		newState.setActive(true);
		
		// start the timer for the state
		startStateTimer(newState);

		// now initialize the state
		newState.onEnter();
		
		// Reaching the final state calls onExit, which shuts down the looper; later posts return
		// false.
		if (mCurrentState.equals(mFinalState))
		{
			ConnectionLog.i(TAG, "final state reached, exiting state machine");
			onExit();
		}
	}
	
	/**
	 * Sets a timeout for a {@link State}
	 * 
	 * @param state the state timer
	 * @param timeoutSec the timeout period in seconds
	 */
	public final void setStateTimeout(com.sollevel.statemachine.State state, final int timeoutSec)
	{
		// A zero timeout means no timer; negative values are stored and passed to Timer.schedule,
		// which throws.
		if (state == null || timeoutSec == 0)
		{
			return;
		}
		
		Timeout timeout = mTimeouts.get(state);
		if (timeout != null)
		{
			ConnectionLog.i(TAG, String.format("Timeout for state %s already exists", state.getName()));
			mTimeouts.remove(state);
		}
		
		ConnectionLog.i(TAG, String.format("Setting a timeout of %s seconds to %s", timeoutSec, state.getName()));
		
		timeout = new Timeout(timeoutSec, state);
		mTimeouts.put(state, timeout);
	}
	
	/**
	 * Cleans up all the allocated resources
	 */
	public void shutdown()
	{
		if (!mRunning)
		{
			return;
		}
		
		stopStateTimer();
		destroyLooper();
		mRunning = false;
		
		ConnectionLog.i(TAG, String.format("%s exited...", getName()));
	}

	/**
	 * Starts the {@link StateMachine}
	 */
	@Override
	public void start()
	{
		if (mRunning)
		{
			return;
		}
		
		// Set before the thread starts so postEvent and execute can accept work once the handler
		// exists.
		mRunning = true; 
		
		ConnectionLog.i(TAG, String.format("%s started...", getName()));
		super.start();
		
		// onEnter runs on the caller's thread, not the state machine thread.
		waitTillReady();
		
		onEnter();
	}
	
	@Override
	public String toString()
	{
		return new StringBuffer()
				.append("StateMachine: ")
				.append(getName())
				.append("\n")
				.append("Thread ID: ")
				.append(super.getId())
				.append("\n")
				.append("CurrentState: ")
				.append(mCurrentState)
				.append("\n")
				.append("PreviousState: ")
				.append(mPreviousState)
				.append("\n")
				.append("TransitionTable")
				.append("\n")
				.append(mTransitionTbl.toString())
				.append("\n")
				.append("\n")
                .toString();
	}

	// the event handler that handles all the events
	// received from other state machines or components in the system.
	private class EventCallback implements Handler.Callback
	{
		/**
		 * Callback interface you can use when instantiating a {@link Handler} to avoid having to
		 * implement your own subclass of Handler.
		 * 
		 * @param msg A {@link Message} object
		 * @return true if no further handling is desired
		 */
		public boolean handleMessage(Message msg)
		{
			Object obj = msg.obj;
			
			if (obj == null)
			{
				ConnectionLog.i(TAG, "received null StateMachineEvent");
				return false;
			}
			
			if (obj instanceof StateMachineEvent)
			{
				StateMachineEvent smEvent = (StateMachineEvent) obj;
				
				ConnectionLog.i(TAG, String.format("received event: %s", smEvent.getName()));
				
				// Other what values carrying an event are consumed but not processed.
				if (msg.what == DELAYED_MSG_ID || msg.what == MY_EVENT)
				{
					processEvent(smEvent);
				}
				return true;
			} 
			else
			{
				ConnectionLog.e(TAG, "received unidentified state event object");
			}
			
			return false;
		}
	}
}
