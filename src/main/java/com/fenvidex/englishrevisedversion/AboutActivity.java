/*
 * Shows an about and donation screen. onCreate reads a stored color choice and paints the layout,
 * the buttons and the action bar from it. It then wires link and click handlers, builds a billing
 * client and starts its connection. The three donate buttons use their alpha as an availability
 * flag: the connection callbacks set it to 1.0 on a successful setup and to 0.3 on a disconnect,
 * and each click checks it before calling donate. donate queries one subscription and launches the
 * purchase flow, and the purchases listener hands each returned purchase to handlePurchase for
 * acknowledgement. The shared billingClient field is assigned in onCreate and read by both donate
 * and handlePurchase.
 */
package com.fenvidex.englishrevisedversion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class AboutActivity extends AppCompatActivity {

    /**
     * Root layout of the screen, filled with the chosen background color.
     */
    RelativeLayout bgAbout;
    /**
     * Built once in onCreate and reused for product queries, purchase flows and acknowledgements,
     * so donate and handlePurchase rely on onCreate having run first.
     */
    private BillingClient billingClient;
    /**
     * Kept as fields because the click listeners and the billing connection callbacks read and
     * change these buttons after onCreate has returned.
     */
    Button button1Play;
    Button button2Play;
    Button button3Play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A NullPointerException from this call is swallowed, so setup goes on and the screen
            // simply is not fullscreen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (NullPointerException npe) {
            // Ignored
        }

        setContentView(R.layout.activity_about);

        TextView email = (TextView) findViewById(R.id.email);
        TextView moreinfo = (TextView) findViewById(R.id.moreinfo);
        Button patreon = (Button) findViewById(R.id.buttonpatreon);
        button1Play = (Button) findViewById(R.id.button1play);
        button2Play = (Button) findViewById(R.id.button2play);
        button3Play = (Button) findViewById(R.id.button3play);
        bgAbout = (RelativeLayout) findViewById(R.id.bgabout);
        TextView about1 = (TextView) findViewById(R.id.about1);
        TextView about2 = (TextView) findViewById(R.id.about2);
        TextView about3= (TextView) findViewById(R.id.about3);
        TextView about4 = (TextView) findViewById(R.id.about4);
        TextView about5 = (TextView) findViewById(R.id.about5);
        TextView about6 = (TextView) findViewById(R.id.about6);
        TextView about11 = (TextView) findViewById(R.id.about11);

        TextView banktransfer = (TextView) findViewById(R.id.banktransfer);
        TextView check = (TextView) findViewById(R.id.check);
        TextView crypto = (TextView) findViewById(R.id.crypto);

        // LinkMovementMethod makes the links inside these two text views respond to taps.
        email.setMovementMethod(LinkMovementMethod.getInstance());
        moreinfo.setMovementMethod(LinkMovementMethod.getInstance());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0 when nothing is stored, and any value outside 1 to 4 keeps the default
        // colorPrimary and colorPrimaryDark pair.
        int colorPosition = sharedPref.getInt("COLOR_POSITION", 0);

        int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
        int colorPrimaryDark = ContextCompat.getColor(this, R.color.colorPrimaryDark);

        if (colorPosition == 1) {
            colorPrimary = ContextCompat.getColor(this, R.color.colorHighPrimary);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
        } else if (colorPosition == 2) {
            colorPrimary = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorPrimary);
        } else if (colorPosition == 3) {
            colorPrimary = ContextCompat.getColor(this, R.color.colorHighPrimaryDark);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorHighPrimary);
        }else if( colorPosition == 4){
            colorPrimary = ContextCompat.getColor(this, R.color.colorSepia);
            colorPrimaryDark = ContextCompat.getColor(this, R.color.colorSepiaDark);
        }

        bgAbout.setBackgroundColor(colorPrimary);
        email.setTextColor(colorPrimaryDark);
        moreinfo.setTextColor(colorPrimaryDark);
        // Mixes 30 percent blue into the text color so links keep the theme's tone but still read
        // as links; a black text color, for example, gives a very dark blue.
        int underlinedColor = ColorUtils.blendARGB(colorPrimaryDark, Color.BLUE, 0.3f);
        email.setLinkTextColor(underlinedColor);
        moreinfo.setLinkTextColor(underlinedColor);
        about1.setTextColor(colorPrimaryDark);
        about2.setTextColor(colorPrimaryDark);
        about3.setTextColor(colorPrimaryDark);
        about4.setTextColor(colorPrimaryDark);
        about5.setTextColor(colorPrimaryDark);
        about6.setTextColor(colorPrimaryDark);
        about11.setTextColor(colorPrimaryDark);
        banktransfer.setTextColor(colorPrimaryDark);
        check.setTextColor(colorPrimaryDark);
        crypto.setTextColor(colorPrimaryDark);


        // setBackgroundTintList needs API 21, so on older devices the four buttons keep the look
        // defined in the layout.
        if (Build.VERSION.SDK_INT >= 21){
            button1Play.setTextColor(colorPrimary);
            button1Play.setBackgroundTintList(ColorStateList.valueOf(colorPrimaryDark));
            button2Play.setTextColor(colorPrimary);
            button2Play.setBackgroundTintList(ColorStateList.valueOf(colorPrimaryDark));
            button3Play.setTextColor(colorPrimary);
            button3Play.setBackgroundTintList(ColorStateList.valueOf(colorPrimaryDark));
            patreon.setTextColor(colorPrimary);
            patreon.setBackgroundTintList(ColorStateList.valueOf(colorPrimaryDark));
        }

        // After this swap the action bar always takes the darker resource as background and the
        // lighter one for title and icon. Position 0, for example, has a colorPrimary page and
        // becomes a colorPrimaryDark bar, while position 2 already has colorPrimaryDark in
        // colorPrimary and is left alone. Positions 0 and 2, and likewise 1 and 3, therefore share
        // one bar style.
        if (colorPosition != 2 && colorPosition != 3 ) {
            int tempColorPrimary = colorPrimary;
            colorPrimary = colorPrimaryDark;
            colorPrimaryDark = tempColorPrimary;
        }
        // TOOLBAR
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_menu_back);
        // getDrawable can return null, and in that case the icon is set untinted.
        if (drawable != null) {
            drawable.setColorFilter(colorPrimaryDark, PorterDuff.Mode.SRC_ATOP);
        }

        getSupportActionBar().setHomeAsUpIndicator(drawable);
        ActionBar ab = getSupportActionBar();
        ab.setBackgroundDrawable(new ColorDrawable(colorPrimary));

        // %X prints the color with its alpha byte first: for example, 0xFF3366CC becomes
        // "FF3366CC", and substring(2) leaves "3366CC" for the font tag. The "text" placeholder is
        // then replaced with the localized menu_about title.
        ab.setTitle(Html.fromHtml(String.format("<font color=\"#%s\">text</font>", String.format("%X", colorPrimaryDark).substring(2)).replace("text", getResources().getString(R.string.menu_about))));

        // Patreon
        patreon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the link stored in the urlpatreon string resource in whichever app handles
                // ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.urlpatreon)));
                startActivity(intent);
            }
        });

        // Donate
        button1Play.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("BILLING:CLICK1", "");
                        // 0.3 is the exact value written by onBillingServiceDisconnected, so the
                        // float comparison matches that state. Any other alpha lets the donation
                        // go ahead.
                        if (button1Play.getAlpha() != 0.3f) {
                            // The subscription product id comes from a string resource. Each of
                            // the three buttons uses its own id.
                            donate(getString(R.string.subscription1));
                        } else{
                            Toast.makeText(AboutActivity.this, "Payment services not yet available!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        button2Play.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("BILLING:CLICK2", "");
                        if (button2Play.getAlpha() != 0.3f) {
                            Log.i("BILLING:CLICK2OK", "");
                            donate(getString(R.string.subscription2));
                        } else {
                            Log.i("BILLING:CLICK2NOK", "");
                            Toast.makeText(AboutActivity.this, "Payment services not yet available!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        button3Play.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("BILLING:CLICK3", "");
                        if (button3Play.getAlpha() != 0.3f) {
                            donate(getString(R.string.subscription3));
                        }else{
                            Toast.makeText(AboutActivity.this, "Payment services not yet available!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // Init PurchasesUpdatedListener
        PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
            Log.i("ONPURCHASES","");
            // An OK result with a null list falls through to the generic error toast, and every
            // other code except USER_CANCELED gives that toast too.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Toast.makeText(AboutActivity.this, "Payment Canceled by you!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AboutActivity.this, "Error! Payment Canceled.", Toast.LENGTH_SHORT).show();
            }
        };

        // Create the billing client
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // The connection runs asynchronously. Until one of these callbacks fires, the buttons keep
        // whatever alpha and text the layout gave them.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only a successful setup restores full alpha and the button labels. Other
                // response codes leave the buttons unchanged.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Billing client is ready: enable the donate buttons
                    Log.i("BILLING:SETUP","");
                    button1Play.setAlpha(1.0f);
                    button1Play.setText(getString(R.string.botton1play));
                    button2Play.setAlpha(1.0f);
                    button2Play.setText(getString(R.string.botton2play));
                    button3Play.setAlpha(1.0f);
                    button3Play.setText(getString(R.string.botton3play));
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Dim the donate buttons while the service is unavailable
                button1Play.setAlpha(0.3f);
                button1Play.setText(R.string.please_wait);
                button2Play.setAlpha(0.3f);
                button2Play.setText(R.string.please_wait);
                button3Play.setAlpha(0.3f);
                button3Play.setText(R.string.please_wait);
            }
        });

    }


    /**
     * Builds a query for the single product id as a subscription and sends it asynchronously. The
     * callback then launches the purchase flow for the first product and its first offer. Nothing
     * is returned here, and the purchase outcome arrives later at the purchasesUpdatedListener set
     * up in onCreate.
     */
    void donate(String IDProduct) {
        // Single subscription product to query
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(IDProduct)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
        );

        // Build the QueryProductDetailsParams
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // Asynchronously query product details
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                 List<ProductDetails> productDetailsList) {
                Log.i("PRODUCTS: ",""+ productDetailsList.get(0));
                AboutActivity activity = AboutActivity.this;
                // An offer token is required to buy a subscription. The first offer listed for the
                // first product is the one that gets bought.
                String offerToken = productDetailsList.get(0).getSubscriptionOfferDetails().get(0).getOfferToken();

                ImmutableList productDetailsParamsList =
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(productDetailsList.get(0))
                                        // to get an offer token, call ProductDetails.getSubscriptionOfferDetails()
                                        // for a list of offers that are available to the user
                                        .setOfferToken(offerToken)
                                        .build()
                        );
                // This holds one product with its offer. launchBillingFlow, called with this
                // activity, opens the Google Play purchase screen on top of it.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // Launch the billing flow
                billingClient.launchBillingFlow(activity, billingFlowParams);
            }
        });


    }

    /**
     * The toast is shown on every acknowledgement response, because billingResult is not read.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
            Toast.makeText(AboutActivity.this, "God Bless you!", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Acts only on purchases in the PURCHASED state, so pending purchases pass through with no
     * action. Google Play refunds purchases that are never acknowledged, so new ones are
     * acknowledged here with their purchase token.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Purchases that are already acknowledged are skipped, so the same purchase delivered
            // again is not acknowledged twice.
            if (!purchase.isAcknowledged()) {
                // Acknowledge the purchase for new purchases
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        acknowledgePurchaseResponseListener);
            }
        }
    }

}
