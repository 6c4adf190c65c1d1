package com.beldavel.LLPromoFetchManager;

import java.util.HashMap;

/**
 * The promo config as the server sends it: the body's top-level members, as Gson reads them.
 */
public class LLServerPromoConfig extends HashMap<String, Object> {
}
