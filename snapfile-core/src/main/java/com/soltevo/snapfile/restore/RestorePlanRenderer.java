package com.soltevo.snapfile.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.ConfigProperty;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.ForeignFileRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirementGroup;
import com.soltevo.snapfile.api.restore.RestorePlan;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * The restore plan renderer takes a {@link RestorePlan} instance and produces a human-readable string
 * which summarizes the restore plan instance. Currently there are two methods of rendering restore
 * plans:
 * <ol>
 * <li>Preview - Used prior to actually performing restores. Displays the actions which will be taken
 * at restore-time.</li>
 * <li>Review - Used after performing restores. Displays the actions which were taken by the restore
 * plan.</li>
 * </ol>
 * In addition to either a preview or review rendering, restore plan analysis can also be displayed
 * when rendering restore plans.
 */
public class RestorePlanRenderer {
    private static final String INDENT_SPACES = "  ";

    private static final ConfigProperty<Integer> MAX_FILES_DISPLAYED_PROPERTY = ConfigProperty
            .intProperty("restorePlanMaxFilesDisplayed", 20);

    private RestorePlan restorePlan;

    /**
     * Prefix put before every non-blank line. It grows by two spaces per pushIndent and shrinks by
     * two per popIndent.
     */
    private String indent;
    private int maxFilesToDisplay;

    /**
     * Constructor.
     * 
     * @param restorePlan The restore plan to be rendered.
     * @param configBundle The config bundle.
     */
    public RestorePlanRenderer(RestorePlan restorePlan, ConfigBundle configBundle) {
        this.indent = "";
        this.restorePlan = restorePlan;
        // Negative or missing config values fall back to the default of 20; the int constructor
        // takes its argument unchecked.
        this.maxFilesToDisplay = getMaxFilesDisplayed(configBundle);
    }

    /**
     * Constructor.
     * 
     * @param restorePlan The restore plan to be rendered.
     * @param maxFilesToDisplay The maximum number of files to display.
     */
    public RestorePlanRenderer(RestorePlan restorePlan, int maxFilesToDisplay) {
        this.indent = "";
        this.restorePlan = restorePlan;
        this.maxFilesToDisplay = maxFilesToDisplay;
    }

    /**
     * Renders a preview of the restore plan.
     * 
     * @param showAnalysis True shows the analysis of why certain files cannot be restored optimally,
     *        false hides this analysis.
     * @return A human readable summary of the restore plan.
     */
    public String renderPreviewRestorePlan(boolean showAnalysis) {
        return renderRestorePlan(true, showAnalysis);
    }

    /**
     * Renders a review of the restore plan.
     * 
     * @param showAnalysis True shows the analysis of why certain files cannot be restored optimally,
     *        false hides this analysis.
     * @return A human readable summary of the restore plan.
     */
    public String renderReviewRestorePlan(boolean showAnalysis) {
        return renderRestorePlan(false, showAnalysis);
    }

    /**
     * Renders the restore plan.
     * 
     * @param isPreview True means to render a preview of the restore plan, false means to render a
     *        review of the restore plan.
     * @param showAnalysis True shows the analysis of why certain files cannot be restored optimally,
     *        false hides this analysis.
     * @return A human-readable summary of the restore plan.
     */
    private String renderRestorePlan(boolean isPreview, boolean showAnalysis) {
        StringBuilder stringBuilder = new StringBuilder();

        // The review section leaves one indent level open, and renderAnalysisSection closes it at
        // its end. Showing the analysis therefore relies on the review section running first.
        renderReviewSection(stringBuilder, isPreview);
        if (showAnalysis) {
            renderAnalysisSection(stringBuilder, isPreview);
        }
        return stringBuilder.toString();
    }

    /**
     * Renders the analysis section of the restore plan.
     * 
     * @param stringBuilder The string builder used to build the rendered restore plan.
     * @param isPreview True means to render a preview of the restore plan, false means to render a
     *        review of the restore plan.
     */
    private void renderAnalysisSection(StringBuilder stringBuilder, boolean isPreview) {
        appendLine(stringBuilder);
        appendLine(stringBuilder, MessageBundle.localizeMessage(MsgKey.RESTORE_PLAN_ANALYSIS));
        pushIndent();

        Map<RestoreMechanismRequirementGroup, SortedSet<StorageComponentInfo>> unsatisfiedRequirementsMap = restorePlan
                .getUnsatisfiedRequirementsMap();
        // An empty map means every file used its optimal mechanism. The loop below then adds
        // nothing, so only this message appears.
        if (unsatisfiedRequirementsMap.isEmpty()) {
            appendLine(stringBuilder);
            if (isPreview) {
                appendLine(stringBuilder, MessageBundle
                        .localizeMessage(MsgKey.RESTORE_PLAN_PREVIEW_RESTORED_VIA_OPTIMAL_MECHANISM));
            } else {
                appendLine(stringBuilder,
                        MessageBundle.localizeMessage(MsgKey.RESTORE_PLAN_REVIEW_RESTORED_VIA_OPTIMAL_MECHANISM));
            }
        }

        boolean overridableRequirementsEncountered = false;
        for (Map.Entry<RestoreMechanismRequirementGroup, SortedSet<StorageComponentInfo>> unsatisfiedRequirementsEntry : unsatisfiedRequirementsMap
                .entrySet()) {
            RestoreMechanismRequirementGroup group = unsatisfiedRequirementsEntry.getKey();

            appendLine(stringBuilder);
            if (isPreview) {
                appendLine(stringBuilder, MessageBundle.localizeMessage(
                        MsgKey.RESTORE_PLAN_PREVIEW_REASONS_PREVENT_RESTORE_BY, group.getRequiredBy()
                                .getLocalizedName()));
            } else {
                appendLine(stringBuilder, MessageBundle.localizeMessage(
                        MsgKey.RESTORE_PLAN_REVIEW_REASONS_PREVENT_RESTORE_BY, group.getRequiredBy()
                                .getLocalizedName()));
            }

            pushIndent();

            // A set, so a file named by several foreign-file requirements in the same group is
            // listed and counted once. It is a HashSet, so which files fall within the display
            // limit is not in a fixed order.
            Set<String> foreignFiles = new HashSet<String>();
            for (RestoreMechanismRequirement requirement : group.getRestoreMechanismRequirements()) {
                // Any overridable requirement in any group turns on the legend at the end, which
                // explains the asterisk.
                overridableRequirementsEncountered |= requirement.isOverridable();
                appendLine(stringBuilder,
                        (requirement.isOverridable() ? "* " : "  ") + requirement.getDescription());

                if (requirement instanceof ForeignFileRestoreMechanismRequirement) {
                    ForeignFileRestoreMechanismRequirement foreignFileRequirement = (ForeignFileRestoreMechanismRequirement) requirement;
                    foreignFiles.addAll(foreignFileRequirement.getForeignFiles());
                }
            }

            popIndent();

            if (!foreignFiles.isEmpty()) {
                // Example: 25 foreign files with a limit of 20 gives the partial-list message with
                // 20 and 25, and only the first 20 files from the iterator are printed. With a
                // limit of 0 the header is written but no file names are.
                if (foreignFiles.size() > maxFilesToDisplay) {
                    appendLine(stringBuilder, MessageBundle.localizeMessage(
                            MsgKey.RESTORE_PLAN_PARTIAL_LIST_OF_FILES_NOT_IN_RESTORE_SCOPE, maxFilesToDisplay,
                            foreignFiles.size()));
                } else {
                    appendLine(stringBuilder,
                            MessageBundle.localizeMessage(MsgKey.RESTORE_PLAN_FILES_NOT_IN_RESTORE_SCOPE));
                }

                pushIndent();

                Iterator<String> foreignFilesIterator = foreignFiles.iterator();
                for (int i = 0; i < maxFilesToDisplay && foreignFilesIterator.hasNext(); i++) {
                    appendLine(stringBuilder, foreignFilesIterator.next());
                }

                popIndent();
            }

            if (isPreview) {
                appendLine(stringBuilder, MessageBundle.localizeMessage(MsgKey.RESTORE_PLAN_FILES_TO_RESTORE));
            } else {
                appendLine(stringBuilder, MessageBundle.localizeMessage(MsgKey.RESTORE_PLAN_FILES_RESTORED));
            }
            pushIndent();
            for (StorageComponentInfo storageComponentInfo : unsatisfiedRequirementsEntry.getValue()) {
                appendLine(stringBuilder, storageComponentInfo.getAbsoluteIdentifier());
            }
            popIndent();
        }

        // Closes the level opened at the top of this method, before the legend is written.
        popIndent();

        if (overridableRequirementsEncountered) {
            appendLine(stringBuilder);
            appendLine(stringBuilder, MessageBundle.localizeMessage(MsgKey.RESTORE_PLAN_OVERRIDEABLE_LEGEND));
        }

        // Closes the level left open by renderReviewSection. popIndent throws
        // StringIndexOutOfBoundsException if the indent is already empty, so this pop depends on
        // that earlier push.
        popIndent();
    }

    /**
     * Renders the review section of the restore plan.
     * 
     * @param stringBuilder The string builder used to build the rendered restore plan.
     * @param isPreview True indicates the rendered output should be a preview of likely restore results,
     *        false indicates that the rendered output should be an review of actual restore results.
     */
    private void renderReviewSection(StringBuilder stringBuilder, boolean isPreview) {
        appendLine(stringBuilder, MessageBundle.localizeMessage(MsgKey.RESTORE_PLAN_SINGLE_RESTORE_PLAN));
        // Level opened here is not closed in this method; renderAnalysisSection closes it.
        pushIndent();
        if (isPreview) {
            appendLine(stringBuilder, MessageBundle.localizeMessage(MsgKey.RESTORE_PLAN_PREVIEW));
        } else {
            appendLine(stringBuilder, MessageBundle.localizeMessage(MsgKey.RESTORE_PLAN_REVIEW));
        }

        pushIndent();
        Map<Set<RestoreMechanism>, SortedSet<StorageComponentInfo>> restoreMechanismMap = restorePlan
                .getRestoreMechanismMap();
        for (Map.Entry<Set<RestoreMechanism>, SortedSet<StorageComponentInfo>> restoreMechanismEntry : restoreMechanismMap
                .entrySet()) {
            appendLine(stringBuilder);

            // Names are collected into a HashSet. Two mechanisms with the same localized name
            // therefore appear once, and the plural list has no fixed order.
            Collection<String> localizedRestoreMechanismNames = CollectionUtils.transform(
                    restoreMechanismEntry.getKey(), new HashSet<String>(),
                    new Transformer<RestoreMechanism, String>() {
                        public String transform(RestoreMechanism s) {
                            return s.getLocalizedName();
                        }
                    });

            if (isPreview) {
                // The singular message is picked by the size of the mechanism set, not the name
                // set. With exactly one mechanism there is exactly one name, so iterator().next()
                // cannot fail.
                if (restoreMechanismEntry.getKey().size() == 1) {
                    appendLine(
                            stringBuilder,
                            MessageBundle.localizeMessage(
                                    MsgKey.RESTORE_PLAN_PREVIEW_FILES_RESTORED_VIA_MECHANISM_SINGULAR,
                                    localizedRestoreMechanismNames.iterator().next()));
                } else {
                    appendLine(
                            stringBuilder,
                            MessageBundle.localizeMessage(
                                    MsgKey.RESTORE_PLAN_PREVIEW_FILES_RESTORED_VIA_MECHANISM_PLURAL,
                                    localizedRestoreMechanismNames));
                }
            } else {
                if (restoreMechanismEntry.getKey().size() == 1) {
                    appendLine(
                            stringBuilder,
                            MessageBundle.localizeMessage(
                                    MsgKey.RESTORE_PLAN_REVIEW_FILES_RESTORES_VIA_MECHANISM_SINGULAR,
                                    localizedRestoreMechanismNames.iterator().next()));
                } else {
                    appendLine(
                            stringBuilder,
                            MessageBundle.localizeMessage(
                                    MsgKey.RESTORE_PLAN_PREVIEW_FILES_RESTORED_VIA_MECHANISM_PLURAL,
                                    localizedRestoreMechanismNames));
                }
            }

            pushIndent();
            for (StorageComponentInfo storageComponentInfo : restoreMechanismEntry.getValue()) {
                appendLine(stringBuilder, storageComponentInfo.getAbsoluteIdentifier());
            }
            popIndent();
        }
        popIndent();
    }

    /**
     * Appends a new line to the string representation of the restore plan, without indenting.
     * 
     * @param stringBuilder The string builder used to build the rendered restore plan.
     */
    private void appendLine(StringBuilder stringBuilder) {
        stringBuilder.append("\n");
    }

    /**
     * Appends a new line to the string representation of the restore plan, indenting according the
     * current indentation settings
     * 
     * @param stringBuilder The string builder used to build the rendered restore plan.
     * @param string The line to the appended.
     */
    private void appendLine(StringBuilder stringBuilder, String string) {
        stringBuilder.append(indent);
        stringBuilder.append(string);
        stringBuilder.append("\n");
    }

    /**
     * Increases the current indentation.
     */
    private void pushIndent() {
        // Example: "" becomes "  ", then "    ". Each push must be matched by one popIndent.
        indent = indent + INDENT_SPACES;
    }

    /**
     * Decreases the current indentation.
     */
    private void popIndent() {
        // Removes the leading two spaces. Calling this with fewer than two characters of indent
        // throws.
        indent = indent.substring(INDENT_SPACES.length());
    }

    /**
     * Returns the value of the "Max Files Displayed" config property.
     * 
     * @param configBundle The config bundle.
     * @return The value of the "Max Files Displayed" config property.
     */
    private int getMaxFilesDisplayed(ConfigBundle configBundle) {
        Integer maxFilesDisplayed = MAX_FILES_DISPLAYED_PROPERTY.lookup(configBundle);
        // Zero passes this check and is kept, which lists no file names at all.
        if (maxFilesDisplayed == null || maxFilesDisplayed < 0) {
            maxFilesDisplayed = MAX_FILES_DISPLAYED_PROPERTY.getDefaultValue();
        }
        return maxFilesDisplayed;
    }
}
