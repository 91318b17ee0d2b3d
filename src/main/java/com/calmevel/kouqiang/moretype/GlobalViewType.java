/*
 * Registers the card view types for the Division and Footer models with GlobalLinkManager, giving
 * each model class one view-type instance that is created fresh on every call.
 */
package com.calmevel.kouqiang.moretype;

import com.calmevel.kouqiang.moretype.card.DivisionViewType;
import com.calmevel.kouqiang.moretype.card.FooterViewType;
import com.calmevel.kouqiang.moretype.link.GlobalLinkManager;
import com.calmevel.kouqiang.network.response.model.Division;
import com.calmevel.kouqiang.network.response.model.Footer;

/**
 * GobalViewType used to register some level Model res.
 */
public class GlobalViewType {

    public static void register() {
        GlobalLinkManager.register(Division.class, new DivisionViewType());

        GlobalLinkManager.register(Footer.class, new FooterViewType());

    }

}
