/*
 * The answer codes are Purchase's constants.
 */
package mm.vending;

/**
 * Stand-in for the billing library's listener: the answers that the stand-in Purchase gives.
 */
public interface PurchaseListener {

    void onInitFinished(int code);

    void onOrderFinished(int code);
}
