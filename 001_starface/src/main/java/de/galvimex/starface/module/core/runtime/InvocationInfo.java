package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Contains relevant information about the current module invocation such as the module, the entry point and the call stack.
 *
 */
public class InvocationInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private ModuleInstance moduleInstance;
	
	private EntryPoint entryPoint;
	
	private de.galvimex.starface.module.core.model.Module module;
	
	private final ConcurrentLinkedDeque<ExecutableObject> callStack;
	
	private boolean afterExecution;

	/**
	 * constructor
	 */
	public InvocationInfo(ConcurrentLinkedDeque<ExecutableObject> callStack){
		// The given deque is shared, not copied, so pushes and pops through this object are seen
		// by every other holder of it.
		this.callStack = callStack;
	}
	
	/**
	 * Stores the execution thread name
	 */
	private String threadName;

	/**
	 * Stores the thread id
	 */
	private long threadId;
	
	/**
	 * constructor
	 */
	public InvocationInfo(){
		this.callStack = new ConcurrentLinkedDeque<>();
	}
	
	/**
	 * Records the thread creating this object
	 */
	{
		// Instance initializer, run for both constructors before their bodies. It records the
		// thread that creates the object, which need not be the thread that later executes. The
		// setters below can overwrite it.
		this.threadName = Thread.currentThread().getName();
		this.threadId = Thread.currentThread().threadId();
	}
	
	/**
	 * Searches from the head, so the most recently pushed matching element wins.
	 */
	public <O extends ExecutableObject> O getLatestObjectFromCallStack(Class<O> clazz) {
		return findTypedStackElement(clazz, false);
	}
	
	public ExecutableObject popCallstack() {
		// Throws NoSuchElementException when the stack is empty.
		return callStack.pop();
	}
	
	/**
	 * With reversed false, the walk goes from the top (newest push) to the bottom; with true, from
	 * the oldest. Returns null when nothing is an instance of clazz, or when the walk throws.
	 */
	public <T extends ExecutableObject> T findTypedStackElement(Class<T> clazz, boolean reversed) {
		Iterator<ExecutableObject> iterator;
		if (reversed) {
			iterator = callStack.descendingIterator();
		}
		else {
			iterator = callStack.iterator();
		}
		try {
			while (iterator.hasNext()) {
				ExecutableObject eo = iterator.next();
				if (clazz.isInstance(eo)) {
					return clazz.cast(eo);
				}
			}
		} catch (Exception e) {
			// some synchronization error occured
		}
		return null;
	}
	
	/**
	 * Returns the {@link ModuleInstance} the current code is being executed for
	 * @return an instance object
	 */
	public ModuleInstance getModuleInstance() {
		return moduleInstance;
	}

	/**
	 * Returns the {@link EntryPoint} the current code is being executed for
	 * @return an entry point object. May be null
	 */
	public EntryPoint getEntryPoint() {
		return entryPoint;
	}

	/**
	 * Returns the {@link de.galvimex.starface.module.core.model.Module} the current code is being executed
	 * @return the module
	 */
	public de.galvimex.starface.module.core.model.Module getModule() {
		return module;
	}

	public void setModuleInstance(ModuleInstance moduleInstance) {
		this.moduleInstance = moduleInstance;
	}
	public void setEntryPoint(EntryPoint entryPoint) {
		this.entryPoint = entryPoint;
	}

	public void setModule(de.galvimex.starface.module.core.model.Module module) {
		this.module = module;
	}
	
	/**
	 * One element per line, each ending in a newline; an empty stack gives "". On an exception the
	 * trace is printed and the text gathered so far is returned.
	 */
	public String printCallstack(boolean reverse) {
		Iterator<ExecutableObject> iterator;
		if (reverse) {
			iterator = callStack.descendingIterator();
		}
		else {
			iterator = callStack.iterator();
		}
		StringBuilder sb = new StringBuilder();
		try {
			while (iterator.hasNext()) {
				sb.append(iterator.next());
				sb.append("\n");
			}
		} catch (Exception e) {
			// some synchronization error occurred
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	public void pushCallStack(ExecutableObject eo) {
		callStack.push(eo);
	}
	
	public ConcurrentLinkedDeque<ExecutableObject> getAllCallstackElements() {
		// The returned deque is a snapshot copy; changing it does not touch the live call stack.
		return new ConcurrentLinkedDeque<>(this.callStack);
	}

	public ExecutableObject getCurrentComponent() {
		// Returns the top element, or null on an empty stack.
		return callStack.peek();
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
	}

	public boolean getAfterExecution() {
		return afterExecution;
	}

	public void setAfterExecution(boolean afterExecution) {
		this.afterExecution = afterExecution;
	}

}
