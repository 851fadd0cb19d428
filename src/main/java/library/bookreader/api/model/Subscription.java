/*
 * Keeps subscription items keyed by ID and answers whether the user counts as subscribed.
 * initSubscriptionList creates the entries, after which prices are set or read by ID and each
 * item's validity flag is checked. A free-mode flag overrides every item.
 */
package library.bookreader.api.model;

import java.util.HashMap;
import java.util.Map;

public class Subscription {
    
    public  Map<String, SubscriptionItem> subItemsMap = new HashMap<String, SubscriptionItem>();
    private boolean isFreeMode = false;
    

    public boolean isFreeMode() {
        return isFreeMode;
    }

    public void setIsFreeMode(boolean isFreeMode) {
        this.isFreeMode = isFreeMode;
    }

    /**
     * Each ID gets an item with an empty name, an empty price and validity false; a repeated ID
     * replaces its earlier item, including any price already set.
     */
    public void initSubscriptionList(String[] subs) {
        for (String x : subs) {
            SubscriptionItem si = new SubscriptionItem(x, "", "");
            subItemsMap.put(x, si);
        }
    }

    /**
     * Returns false and changes nothing for an ID that initSubscriptionList did not add.
     */
    public boolean setItemPrice(String id, String price) {
        SubscriptionItem s = subItemsMap.get(id);
        boolean result = true;
        // if object is null - subscription id is not in the subscription list
        if (s == null)
            result = false;
        else
            s.setsPrice(price);

        return result;
    }

    /**
     * Returns null for an unknown ID, while a known ID whose price was never set gives an empty
     * string.
     */
    public String getItemPrice(String id) {
        SubscriptionItem s = subItemsMap.get(id);
        return s == null ? null : s.getsPrice();
    }

    public SubscriptionItem getSub(String id) {
        return subItemsMap.get(id);
        
    }

    /**
     * True when free mode is on or at least one item is valid; with no items and free mode off,
     * the result is false.
     */
    public boolean IsUserSubscribed() {
        if (isFreeMode)
            return true;
        for (SubscriptionItem s : subItemsMap.values()) {
            if (s.getIsValide())
                return true;
        }
        return false;
    }




    //--------------- The Subscription Item Class -------------------------------
    public class SubscriptionItem {
        private String sID = "";
        private String sName = "";
        private String sPrice = "";
        private Boolean isValide = false;
        

        /**
         * As a non-static inner class, an item can only be created through an enclosing
         * Subscription instance.
         */
        public SubscriptionItem(String sID, String sName, String sPrice ){
            set(sID, sName, sPrice);
        }
        
        public String getsID() {
            return sID;
        }
        public void setsID(String sID) {
            this.sID = sID;
        }
       
        public String getsName() {
            return sName;
        }

        public void setsName(String sName) {
            this.sName = sName;
        }

        public String getsPrice() {
            return sPrice;
        }

        public void setsPrice(String sPrice) {
            this.sPrice = sPrice;
        }

        public Boolean getIsValide() {
            return isValide;
        }

        public void setIsValide(Boolean isValide) {
            this.isValide = isValide;
        }

        public void set(String sID, String sName, String sPrice ) {
            this.sID = sID;
            this.sName = sName;
            this.sPrice = sPrice;
        }

    }

}
