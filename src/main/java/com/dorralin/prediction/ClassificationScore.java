/*
 * Holds a classification result and returns it through the Score interface; the constructor stores
 * the given map and list themselves, so later changes by their owner show through the getters.
 */
package com.dorralin.prediction;

import java.util.List;
import java.util.Map;

/**
 * Class probabilities keyed by label, with their explanations.
 */
public class ClassificationScore implements Score<Map<String, Double>> {

    private final Map<String, Double> score;
    private final List<Explanation> explanations;

    public ClassificationScore(Map<String, Double> score, List<Explanation> explanations) {
        this.score = score;
        this.explanations = explanations;
    }

    @Override
    public Map<String, Double> getScore() {
        return score;
    }

    @Override
    public List<Explanation> getExplanations() {
        return explanations;
    }
}
