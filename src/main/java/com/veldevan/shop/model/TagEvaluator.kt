package com.veldevan.shop.model

/**
 * Interface for evaluating tags on tiles.
 */
interface TagEvaluator {
    /**
     * Evaluates a single tag against a tile and returns the detailed evaluation result.
     * @param tag The tag string to evaluate
     * @param tile The tile to evaluate against
     * @return TagEvaluation with detailed result, or null if this evaluator cannot evaluate this tag type
     */
    fun evaluate(tag: String, tile: ITile): TagEvaluation?
}
