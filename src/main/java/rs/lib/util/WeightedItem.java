package rs.lib.util;

/**
 * Pairs a weight with the supplier that pickWeighted runs when this item is picked.
 */
public class WeightedItem {
    public ValueSupplier code;
    public float weight = 0;

    public WeightedItem(float weight, ValueSupplier code) {
        this.weight = weight;
        this.code = code;
    }
}
