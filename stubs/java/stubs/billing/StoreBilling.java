package stubs.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the app store's billing service, which cannot be had here. It answers unpaid: the
 * store holds no purchases and no subscription, and a purchase flow ends without payment. Only a
 * test's own call to {@link #setPurchase} records a paid purchase (one store per application),
 * which the service then reports as the real one reports a paid purchase. The prices of the
 * products that it sells come from its catalogue, {@code stubs/data/billing/products.json}.
 */
public final class StoreBilling {

    /** A paid purchase: its product, whether it is a subscription, when, and the paying account. */
    public static final class Purchase {
        public final String sku;
        public final boolean subscription;
        public final long time;
        public final String accountId;

        Purchase(String sku, boolean subscription, long time, String accountId) {
            this.sku = sku;
            this.subscription = subscription;
            this.time = time;
            this.accountId = accountId;
        }
    }

    /** A product that the store sells: its price as shown, in micros, and a subscription's period (ISO 8601). */
    public static final class ProductDetails {
        public final String sku;
        public final String priceTag;
        public final long priceMicros;
        public final String subscriptionPeriod;

        ProductDetails(String sku, String priceTag, long priceMicros, String subscriptionPeriod) {
            this.sku = sku;
            this.priceTag = priceTag;
            this.priceMicros = priceMicros;
            this.subscriptionPeriod = subscriptionPeriod;
        }
    }

    /** Told on the main thread when a purchase flow ends; purchase is null when nothing was paid. */
    public interface PurchaseListener {
        void onPurchaseFinished(String sku, Purchase purchase);
    }

    private static final class Store {
        final List<Purchase> purchases = new ArrayList<>();
        final List<String> flows = new ArrayList<>();
    }

    private static final Map<Context, Store> STORES = new WeakHashMap<>();

    private StoreBilling() {
    }

    private static Store store(Context context) {
        return STORES.computeIfAbsent(context.getApplicationContext(), key -> new Store());
    }

    /** The purchases that the store holds for this application's user. */
    public static synchronized List<Purchase> queryPurchases(Context context) {
        return new ArrayList<>(store(context).purchases);
    }

    /** The details of those of the products that the store sells (none without a catalogue). */
    public static List<ProductDetails> queryProductDetails(List<String> skus) {
        File file = new File(System.getProperty("stubs.data", "stubs/data"), "billing/products.json");
        List<ProductDetails> details = new ArrayList<>();
        if (!file.exists()) {
            return details;
        }
        try {
            JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (String sku : skus) {
                JSONObject product = catalogue.optJSONObject(sku);
                if (product != null) {
                    details.add(new ProductDetails(sku, product.getString("price"), product.getLong("micros"),
                            product.optString("period", null)));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("No store catalogue at " + file, e);
        }
        return details;
    }

    /** Shows the store's purchase flow for a product; it ends paid only for a purchase the store holds. */
    public static void launchPurchaseFlow(Activity activity, String sku, boolean subscription, PurchaseListener listener) {
        Purchase paid = null;
        synchronized (StoreBilling.class) {
            Store store = store(activity);
            store.flows.add(sku);
            for (Purchase purchase : store.purchases) {
                if (purchase.sku.equals(sku) && purchase.subscription == subscription) {
                    paid = purchase;
                }
            }
        }
        Purchase result = paid;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseFinished(sku, result));
    }

    /** The products whose purchase flow the store has shown, in order. */
    public static synchronized List<String> launchedFlows(Context context) {
        return new ArrayList<>(store(context).flows);
    }

    /** For tests only: records a paid purchase in this application's store. */
    public static synchronized void setPurchase(Context context, String sku, boolean subscription, String accountId) {
        store(context).purchases.add(new Purchase(sku, subscription, System.currentTimeMillis(), accountId));
    }
}
