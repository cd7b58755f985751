package com.veldevan.shop.model

import java.util.ArrayList

/**
 * Orchestrates tag evaluation through a chain of tag evaluators,
 * trying each evaluator in order.
 */
class TagEvaluatorChain(
    private val tagEvaluators: List<TagEvaluator> = mutableListOf()
) {
    /**
     * Evaluates the tags against a tile.
     * @param tags List of tags to evaluate
     * @param tile The tile to evaluate against
     * @return true if every tag group has at least one matching tag
     */
    fun matchesAll(tags: List<String>, tile: ITile): Boolean {
        val (overallResult, _) = evaluateTagsWithDetails(tags, tile)
        return overallResult
    }

    /**
     * Evaluates tags and returns both the overall result and detailed results.
     * This handles OR logic within tag groups properly.
     * @param tags List of tags to evaluate
     * @param tile The tile to evaluate against
     * @return Pair of (overall filter result, list of detailed tag evaluations)
     */
    fun evaluateTagsWithDetails(tags: List<String>, tile: ITile): Pair<Boolean, List<TagEvaluation>> {
        val tagEvaluations = evaluateTags(tags, tile)
        // Tags that no evaluator handled all fall into group "" together.
        val groupedByGroupName = tagEvaluations.groupBy { it.groupName }
        // Tags in one group are ORed and groups are ANDed. Example: color/A false, color/B true,
        // size/C false gives false, because size has no true tag. all() on no groups is true, so
        // an empty tag list matches every tile.
        val allGroupsSatisfied = groupedByGroupName.values.all { group ->
            group.any { it.result }
        }
        return Pair(allGroupsSatisfied, tagEvaluations)
    }

    /**
     * Evaluates a series of tags using the chain of evaluators.
     * Tries each evaluator in order until one returns a result.
     * @param tags List of tags to evaluate
     * @return List of TagEvaluations (always non-null, uses default evaluation if no evaluator matches)
     */
    fun evaluateTags(tags: List<String>, tile: ITile): List<TagEvaluation> {
        // Holds one result per tag, in tag order.
        val results = ArrayList<TagEvaluation>(tags.size)
        tags.forEach { tag ->
            // Use the first evaluator that returns a result.
            var result: TagEvaluation? = null
            // Order matters: an earlier evaluator that returns a result hides every later one for
            // that tag.
            for (evaluator in tagEvaluators) {
                result = evaluator.evaluate(tag, tile)
                if (result != null) {
                    break
                }
            }
            // If no evaluator matched, use default evaluation
            if (result == null) {
                // An unrecognised tag is false in group "". It makes the overall result false
                // unless another tag in group "" evaluates true.
                result = TagEvaluation(tag = tag, groupName = "", result = false)
            }
            results.add(result)
        }
        return results
    }
}
