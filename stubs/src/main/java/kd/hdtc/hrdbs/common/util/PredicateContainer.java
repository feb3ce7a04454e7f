// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class PredicateContainer<T> {

    private List<Predicate<T>> predicateList = new ArrayList<>();

    // A new container on every call.
    public static <T> PredicateContainer<T> getInstance() {
        return new PredicateContainer<>();
    }

    public PredicateContainer<T> append(Predicate<T> predicate) {
        predicateList.add(predicate);
        return this;
    }

    public void setPredicateList(List<Predicate<T>> predicateList) {
        this.predicateList = predicateList == null ? new ArrayList<>() : predicateList;
    }

    // In order, stopping at the first false.
    public boolean allMatch(T value) {
        for (Predicate<T> predicate : predicateList) {
            if (!predicate.test(value)) {
                return false;
            }
        }
        return true;
    }
}
