/*
 * Runs the timer entry points of enabled module instances on a schedule. start() walks every
 * installed instance, resolves the timer settings for each of its module's timer entry points and
 * hands them to a CallTimerTask, which asks computeStartDate for the first run time. The shared
 * java.util.Timer only fires the tasks, and each run is passed to a cached thread pool. The pool
 * sets up the call routing context, calls the entry point through the registry and clears the
 * context again. stop() cancels the timer and shuts down the pool, after which start() can build
 * fresh ones.
 */
package de.galvimex.starface.module.core.runtime;

import de.starface.callhandling.Callhandling;
import de.starface.callhandling.model.config.GlobalLineConfiguration;
import de.starface.ch.processing.model.data.config.GlobalRoutingConfiguration;
import de.starface.ch.routing.tracking.CallRoutingContextStore;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.TimerInterval;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimerEntryPointExecutor {

  private final Logger log = LogManager.getLogger(TimerEntryPointExecutor.class);

  /**
   * Both the timer and the executor are created anew by each start(); they are null until the
   * first start().
   */
  protected Timer timer;
  protected ExecutorService executor;

  protected ModuleRegistry registry;

  /**
   * One scheduled entry point; the outer start() fills all fields before it calls start() on the
   * task.
   */
  class CallTimerTask {
    String instanceId;
    String entryPointId;
    TimerSettingsResource settings;
    // the timer of the start() that made this task; a stop() cancels it, so a run in progress
    // does not reschedule onto the timer of a later start()
    Timer timer;

    /**
     * Day, Week, Month, Year and Once are scheduled as single shots that reschedule themselves
     * after each run, so every next time comes from calendar arithmetic in computeStartDate; other
     * periods run at a fixed delay in milliseconds. A null start date means nothing is left to
     * run, and no task is scheduled.
     */
    public void start() {
      Date start = computeStartDate(settings);
      if (start == null)
        return;

      if (settings.getPeriod() == TimerInterval.Day || settings.getPeriod() == TimerInterval.Week || settings.getPeriod() == TimerInterval.Month || settings.getPeriod() == TimerInterval.Year || settings.getPeriod() == TimerInterval.Once) {
        // call TimerTask manually when set to daily, weekly etc.
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            // The timer thread only hands the run to the pool, so a slow entry point does not hold
            // up the other tasks sharing this timer's single thread.
            executor.execute(() -> {
            	
            	// setup configuration for context store
              try {
            	// Routing and line configuration are read fresh on every run and loaded into the
            	// context store before the entry point is called.
            	final Callhandling callhandling = StarfaceComponentProvider.getInstance().fetch(Callhandling.class);
            	final GlobalRoutingConfiguration globalRoutingConfiguration = callhandling.getConfigurationModelApi().getGlobalRoutingConfiguration();
            	final GlobalLineConfiguration globalLineConfiguration = callhandling.getConfigurationModelApi().getGlobalLineConfiguration();
            	StarfaceComponentProvider.getInstance().fetch(CallRoutingContextStore.class).setupContext(globalRoutingConfiguration, globalLineConfiguration);
              registry.callEntryPoint(instanceId, entryPointId, null, null, null);
              } finally {
              // Clearing and rescheduling sit in finally, so a failing entry point neither leaves
              // its context set nor ends the series; for Once, computeStartDate then returns null
              // because the start has passed, and the chain stops.
              StarfaceComponentProvider.getInstance().fetch(CallRoutingContextStore.class).clearContext();
              // schedule the next occurrence
              start();
              }
            });
          }
        }, start);
        return;
      }

      // Base step in milliseconds, scaled by the multiplier when it is positive: Minute with
      // multiplier 5 gives 60,000 × 5 = 300,000 ms, and a multiplier of zero or less keeps the
      // base unit.
      long period = 1000;
      switch (settings.getPeriod()) {
        case Minute:
          period = 60_000L;
          break;
        case Hour:
          period = 3_600_000L;
          break;
        case Day:
          period = 24L * 3_600_000L;
          break;
        case Week:
          period = 24L * 3_600_000L * 7L;
          break;
        default: // Second
          break;
      }
      if (settings.getMultiplikator() > 0)
        period *= settings.getMultiplikator();
      // Schedule with a period is fixed-delay and times each run from the handoff to the pool, not
      // from the end of the entry point, so runs can overlap when an entry point takes longer than
      // the period.
      timer.schedule(new TimerTask() {

        @Override
        public void run() {
          executor.execute(() -> {
        	  
        	// setup configuration for context store
            try {
          	final Callhandling callhandling = StarfaceComponentProvider.getInstance().fetch(Callhandling.class);
          	final GlobalRoutingConfiguration globalRoutingConfiguration = callhandling.getConfigurationModelApi().getGlobalRoutingConfiguration();
          	final GlobalLineConfiguration globalLineConfiguration = callhandling.getConfigurationModelApi().getGlobalLineConfiguration();
          	StarfaceComponentProvider.getInstance().fetch(CallRoutingContextStore.class).setupContext(globalRoutingConfiguration, globalLineConfiguration);
            registry.callEntryPoint(instanceId, entryPointId, null, null, null);
            } finally {
            StarfaceComponentProvider.getInstance().fetch(CallRoutingContextStore.class).clearContext();
            }
          });
        }

      }, start, period);
    }
  }

  /**
   * Keeps start() from building a second timer and pool; stop() resets it.
   */
  private final AtomicBoolean started = new AtomicBoolean(false);

  public TimerEntryPointExecutor(ModuleRegistry registry) {
    this.registry = registry;
  }

  @SuppressWarnings("deprecation")
  public void start() {
    // getAndSet checks and sets the flag in one atomic step, so among concurrent callers only the
    // first goes on.
    if (started.getAndSet(true))
      return;

    // Daemon timer thread, so pending timers do not keep the JVM alive.
    timer = new Timer(getClass().getSimpleName() + "-Timer", true);
    executor = Executors.newCachedThreadPool();

    for (ModuleInstance inst : registry.getInstalledInstances()) {
      if (inst.getDisabled()) {
        continue;
      }
      de.galvimex.starface.module.core.model.Module mod = registry.getModule(inst.getModuleId());
      if (mod == null) {
        log.warn("Unable to determine module for instance: " + inst.getName());
        continue;
      }

      for (TimerEntryPoint tep : mod.getTimerEntryPoints()) {
        // If the entry point's referenced variable exists on the instance, its value names a timer
        // that is looked up in the instance and then in the module; otherwise the entry point's
        // own referenced timer is looked up in the module.
        Variable variable = inst.getInputVar(tep.getReferencedVariable());

        // try instance first
        TimerSettingsResource ts;
        if (variable == null) {
          // fallback to module settings
          ts = mod.getTimerSettings(tep.getReferencedTimer());
        } else {
          ts = inst.getTimerSettings(variable.getValue());
          if (ts == null) {
            // fallback to module settings
            ts = mod.getTimerSettings(variable.getValue());
          }
        }

        if (ts != null) {
          CallTimerTask task = new CallTimerTask();
          task.entryPointId = tep.getId();
          task.instanceId = inst.getId();
          task.settings = ts;
          task.timer = timer;
          task.start();
        } else {
          log.warn("No valid configuration found for timer " + tep.getName() + " in instance " + inst.getName() + " of module " + mod.getName());
        }
      }
    }
  }

  /**
   * Returns the stored start if it lies ahead, null for missing settings or a Once timer whose
   * start has passed, and otherwise the first time not before now, found by moving the stored
   * start's larger units to now and then stepping forward.
   */
  protected Date computeStartDate(TimerSettingsResource ts) {
    if (ts == null)
      return null;

    Calendar startTime = GregorianCalendar.getInstance();
    startTime.setTimeInMillis(ts.getStartTime());
    Calendar currentTime = GregorianCalendar.getInstance();

    if (currentTime.compareTo(startTime) < 0)
      return startTime.getTime();

    if (ts.getPeriod().compareTo(TimerInterval.Once) == 0 && currentTime.compareTo(startTime) >= 0)
      return null;

    // lowest specified unit
    switch (ts.getPeriod()) {
      case Second:
        startTime.set(Calendar.SECOND, currentTime.get(Calendar.SECOND));
      case Minute:
        startTime.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
      case Hour:
        startTime.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
      case Day:
        startTime.set(Calendar.DAY_OF_MONTH, currentTime.get(Calendar.DAY_OF_MONTH));
      case Month:
        startTime.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
      case Year:
        startTime.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
        break;
      case Week:
        // weeks step forward from the stored start below, which keeps its weekday
        break;
    }

    int field;
    int increment;
    switch (ts.getPeriod()) {
      case Year:
        field = Calendar.YEAR;
        increment = 1;
        break;
      case Month:
        field = Calendar.MONTH;
        increment = 1;
        break;
      case Week:
        field = Calendar.DAY_OF_YEAR;
        increment = 7;
        break;
      case Day:
        field = Calendar.DAY_OF_YEAR;
        increment = 1;
        break;
      case Hour:
        field = Calendar.HOUR_OF_DAY;
        increment = 1;
        break;
      case Minute:
        field = Calendar.MINUTE;
        increment = 1;
        break;
      case Second:
      default:
        field = Calendar.SECOND;
        increment = 1;
    }
    if (ts.getMultiplikator() > 0)
      increment *= ts.getMultiplikator();

    // Steps forward until the start is not before now: in the example 10:15:30 lies before
    // 10:40:00, so one hour is added, giving 11:15:30. A multiplier of 3 would step three hours
    // and give 13:15:30; Week steps from the stored start itself in 7-day units.
    while (startTime.compareTo(currentTime) < 0)
      startTime.add(field, increment);

    return startTime.getTime();
  }

  /**
   * Cancel drops every scheduled timer task, and shutdown lets runs already in the pool finish
   * while refusing new ones. Resetting started last lets a later start() create a new timer and
   * pool.
   */
  public void stop() {
    if (timer != null)
      timer.cancel();
    if (executor != null)
      executor.shutdown();

    started.set(false);
  }

}
