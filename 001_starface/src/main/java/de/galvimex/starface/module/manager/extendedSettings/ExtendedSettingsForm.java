/*
 * Session form holding, for six call stages, the entry point order being edited and the order as
 * loaded. init fills both from the registry and sets each entry's localized module name. Control
 * reorders the editing lists, resets them from the loaded copy, and compares the two when saving.
 */
package de.galvimex.starface.module.manager.extendedSettings;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.entryPoint.AGIKernelEntryPoint.CallStage;
import de.galvimex.starface.module.core.model.entryPoint.EntryPointInfo;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import lombok.Getter;

public class ExtendedSettingsForm
{
    /**
     * Insertion-ordered, so stages are walked in the order prepareEntryPointPriorities adds them.
     */
    @Getter
    private final Map<CallStage, List<EntryPointInfo>> prioritiesOfInterest = new LinkedHashMap<>();
    /**
     * Kept apart from the editing lists so a save can detect which stages changed.
     */
    private final Map<CallStage, List<EntryPointInfo>> initialValues = new LinkedHashMap<>();

    void init(ModuleRegistry registry, Locale locale) {
        prepareEntryPointPriorities(registry);
        prepareModuleNames(initialValues, registry, locale);
        prepareModuleNames(prioritiesOfInterest, registry, locale);
    }

    /**
     * Each stage gets two separate LinkedList copies of one registry list, so reordering one
     * leaves the other intact, while the EntryPointInfo objects are shared. Calling init again
     * replaces every stage's lists.
     */
    private void prepareEntryPointPriorities(ModuleRegistry registry)
    {
        List<EntryPointInfo> list = registry.getCallProcessingEntryPoints(CallStage.PostTargetDetermination);
        prioritiesOfInterest.put(CallStage.PostTargetDetermination, new LinkedList<>(list));
        initialValues.put(CallStage.PostTargetDetermination, new LinkedList<>(list));
        list = registry.getCallProcessingEntryPoints(CallStage.PostTargetDeterminationIncoming);
        prioritiesOfInterest.put(CallStage.PostTargetDeterminationIncoming, new LinkedList<>(list));
        initialValues.put(CallStage.PostTargetDeterminationIncoming, new LinkedList<>(list));
        list = registry.getCallProcessingEntryPoints(CallStage.PostPhoneSelection);
        prioritiesOfInterest.put(CallStage.PostPhoneSelection, new LinkedList<>(list));
        initialValues.put(CallStage.PostPhoneSelection, new LinkedList<>(list));
        list = registry.getCallProcessingEntryPoints(CallStage.PostLineSelection);
        prioritiesOfInterest.put(CallStage.PostLineSelection, new LinkedList<>(list));
        initialValues.put(CallStage.PostLineSelection, new LinkedList<>(list));
        list = registry.getCallProcessingEntryPoints(CallStage.PreLineDial);
        prioritiesOfInterest.put(CallStage.PreLineDial, new LinkedList<>(list));
        initialValues.put(CallStage.PreLineDial, new LinkedList<>(list));
        list = registry.getCallProcessingEntryPoints(CallStage.EmergencyCall);
        prioritiesOfInterest.put(CallStage.EmergencyCall, new LinkedList<>(list));
        initialValues.put(CallStage.EmergencyCall, new LinkedList<>(list));
    }

    /**
     * Both maps hold the same entry objects, so a name set through one shows in the other.
     */
    private void prepareModuleNames(Map<CallStage, List<EntryPointInfo>> entryPointMap, ModuleRegistry registry, Locale locale) {
        entryPointMap.forEach((callStage, entryPointInfos) -> entryPointInfos.forEach(entryPointInfo -> entryPointInfo.setLocalizedName(
                registry.getLocalizedNameByModuleId(entryPointInfo.getModuleId(), locale)
        )));
    }

    protected Map<CallStage, List<EntryPointInfo>> getInitialValues()
    {
        return this.initialValues;
    }

    /**
     * A fresh copy per stage keeps later reordering from altering initialValues.
     */
    public void resetPriorities()
    {
        for (Entry<CallStage, List<EntryPointInfo>> entry : prioritiesOfInterest.entrySet())
        {
            entry.setValue(new LinkedList<>(initialValues.get(entry.getKey())));
        }
        
    }


}
