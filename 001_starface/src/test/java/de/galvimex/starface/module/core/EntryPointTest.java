/*
 * Drives module entry points the way the PBX host reaches them: each test builds a demo module
 * with the TestModules helpers, installs one or more instances into the registry that TestStart
 * starts once per JVM, and then calls registered RPC methods, waits for timer runs, or reads and
 * reorders the call-stage hook lists. The registry and the RPC registry are shared by every test
 * in the JVM, so the cleanup after each test is what keeps instance names such as "rpc1" and their
 * RPC names from showing up in a later test.
 */
package de.galvimex.starface.module.core;

import static de.galvimex.starface.module.core.TestModules.awaitRuns;
import static de.galvimex.starface.module.core.TestModules.entryPoint;
import static de.galvimex.starface.module.core.TestModules.recorder;
import static de.galvimex.starface.module.core.TestModules.runs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.TestStart;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstanceProject;
import de.galvimex.starface.module.core.model.TimerInterval;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.module.core.model.entryPoint.EntryPointInfo;
import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;
import de.galvimex.starface.module.core.runtime.TimerEntryPointExecutor;
import de.starface.ch.processing.externalService.module.datatypes.WaitingThread;
import de.starface.ch.routing.service.ServiceType;
import de.starface.com.rpc.server.DynamicRpcMethod;
import de.starface.com.rpc.server.RpcObjectRegistry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The entry points, called as the PBX host calls them.
 */
class EntryPointTest {

	/**
	 * Removes every module after each test; without it, hook lists and RPC names kept in the
	 * shared registries would still hold this test's instances.
	 */
	@AfterEach
	void removeModules() throws Exception {
		TestModules.removeAll();
	}

	/**
	 * Returns null when no method is registered under the name, which the rename and deactivation
	 * checks below rely on.
	 */
	private static DynamicRpcMethod rpc(String name) {
		return RpcObjectRegistry.DEFAULT_REGISTRY.getRpcMethod(name);
	}

	@Test
	void rpcEntryPointsAreRegisteredUnderTheInstanceNameAndCalled() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = TestModules.demo("RPC Demo");
		String id = TestModules.install(module, "rpc1");

		// RPC names are the instance name, a dot and the entry point name; the expected 6.0 is a
		// Double, so the sum comes back as a double, not an int.
		Map<?, ?> out = (Map<?, ?>) rpc("rpc1.sum").invoke(new Object[] { Map.of("limit", 3) });
		assertEquals(6.0, out.get("total"));
		// the entry point of a function in Java runs the class
		assertEquals("rpc1.record", ((Map<?, ?>) rpc("rpc1.record").invoke(new Object[0])).get("run"));
		// A bare string in place of the parameter map is rejected by the entry point.
		assertThrows(IllegalArgumentException.class, () -> rpc("rpc1.sum").invoke(new Object[] { "limit" }));

		// Renaming the instance re-registers its RPC methods under the new prefix and drops the
		// old ones.
		ModuleInstanceProject renamed = registry.getInstance4Edit(id);
		renamed.getObject().setName("rpc2");
		registry.updateModuleInstance(renamed);
		assertNull(rpc("rpc1.sum"));
		assertNotNull(rpc("rpc2.sum"));

		// Activating with false turns the instance off, which unregisters its RPC methods.
		registry.activateModuleInstance(registry.getInstance4Edit(id), false);
		assertNull(rpc("rpc2.sum"));
	}

	@Test
	void periodicAndOnceTimersRun() throws Exception {
		Module module = TestModules.demo("Timer Demo");
		// The second timer is due 3 s after now, so by the time it has run the per-second timer
		// has had about three seconds to tick.
		TimerSettingsResource everySecond = timer(module, TimerInterval.Second, System.currentTimeMillis());
		TimerSettingsResource once = timer(module, TimerInterval.Once, System.currentTimeMillis() + 3000);
		entryPoint(module, new TimerEntryPoint(), "tick", recorder(module)).setReferencedTimer(everySecond.getId());
		entryPoint(module, new TimerEntryPoint(), "once", recorder(module)).setReferencedTimer(once.getId());
		TestModules.install(module, "tim1");

		awaitRuns("tim1", "once", 1);
		awaitRuns("tim1", "tick", 3);
		// Checked after the three ticks have passed: a Once timer still has exactly one run.
		assertEquals(1, runs("tim1", "once"));
	}

	@Test
	void weeklyTimerKeepsTheWeekdayOfItsStart() {
		Calendar start = Calendar.getInstance();
		// 367 days is 52 weeks and 3 days, so the start falls on a different weekday than today; a
		// result that simply counted from today would fail the weekday check.
		start.add(Calendar.DAY_OF_YEAR, -367);
		TimerSettingsResource weekly = new TimerSettingsResource();
		weekly.setPeriod(TimerInterval.Week);
		weekly.setMultiplikator(1);
		weekly.setStartTime(start.getTimeInMillis());
		// The subclass only wraps computeStartDate so the test can call it without starting a
		// timer.
		var executor = new TimerEntryPointExecutor(null) {
			Date next(TimerSettingsResource settings) {
				return computeStartDate(settings);
			}
		};

		Calendar next = Calendar.getInstance();
		next.setTime(executor.next(weekly));
		assertEquals(start.get(Calendar.DAY_OF_WEEK), next.get(Calendar.DAY_OF_WEEK));
		// The next run is less than one period (7 days in ms) ahead, so past periods were skipped
		// rather than replayed.
		assertTrue(next.getTimeInMillis() - System.currentTimeMillis() < 7L * 24 * 3600 * 1000);
	}

	/**
	 * Adds the timer resource to the module so an entry point can reference it by id; it is named
	 * after its period.
	 */
	private static TimerSettingsResource timer(Module module, TimerInterval period, long start) {
		TimerSettingsResource settings = new TimerSettingsResource();
		settings.setName(period.name());
		settings.setPeriod(period);
		settings.setMultiplikator(1);
		settings.setStartTime(start);
		module.addResource(settings);
		return settings;
	}

	@Test
	void callStageHooksAreOrderedAndCalledWithTheChannel() throws Exception {
		ModuleRegistry registry = TestStart.registry();
		Module module = TestModules.demo("AGI Demo");
		AGIKernelEntryPoint hook = entryPoint(module, new AGIKernelEntryPoint(), "onCall", recorder(module));
		hook.setStage(CallStage.PostTargetDeterminationIncoming);
		AGIServiceEntryPoint service = entryPoint(module, new AGIServiceEntryPoint(), "menu", recorder(module));
		String first = TestModules.install(module, "agi1");
		String second = TestModules.instance(module, "agi2");

		// With no priority set, the two hooks come back in install order.
		assertEquals(List.of(first, second), hooks(CallStage.PostTargetDeterminationIncoming, first, second));
		// The global list may hold other instances' hooks, so only this test's two are kept before
		// being reversed and saved as the new priority.
		List<EntryPointInfo> reversed = new ArrayList<>(registry.getCallProcessingEntryPoints(CallStage.PostTargetDeterminationIncoming));
		reversed.removeIf(info -> !Set.of(first, second).contains(info.getInstanceId()));
		java.util.Collections.reverse(reversed);
		registry.setEntryPointsPriority(reversed);
		assertEquals(List.of(second, first), hooks(CallStage.PostTargetDeterminationIncoming, first, second));

		// Service entries are keyed by instance id and entry point id joined by a colon and named
		// "entry point (instance)".
		assertEquals("menu (agi1)", registry.getServiceModuleNamesByType(ServiceType.FOR_USER_ACCOUNTS).get(first + ":" + service.getId()));

		registry.callEntryPoint(first, hook.getId(), "SIP/agi-1", "1", new WaitingThread());
		// The assertion expects the channel passed to callEntryPoint under the key
		// "instance.entryPoint.channel" in the system scope.
		assertEquals("SIP/agi-1", ModuleRuntime.getSystemScopeVariables().get("agi1.onCall.channel"));
	}

	/**
	 * Keeps the registry's order of enabled hooks for the stage and drops instances not named, so
	 * other tests' instances don't change the result.
	 */
	private static List<String> hooks(CallStage stage, String... instances) throws Exception {
		return TestStart.registry().getEnabledModuleInstancesByEntryPoint(stage).stream().map(EntryPointInfo::getInstanceId)
				.filter(Set.of(instances)::contains).toList();
	}
}
