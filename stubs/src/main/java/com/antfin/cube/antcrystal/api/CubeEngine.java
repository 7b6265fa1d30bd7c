// Plain stand-in of the Cube card engine (a renderer that can't be had here): keeps its modules, units and fonts, creates views and cards.
package com.antfin.cube.antcrystal.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CubeEngine {

    private final Map<String, CubeModuleModel> modules = new ConcurrentHashMap<>();
    private final Map<String, Float> customUnits = new ConcurrentHashMap<>();
    private final Map<String, String> fonts = new ConcurrentHashMap<>();
    private final List<CubeCard> cards = new CopyOnWriteArrayList<>();
    private final AtomicInteger cardCount = new AtomicInteger();
    private volatile boolean accessibilityEnabled;

    /**
     * Modules are kept by name; the class loader may be null.
     */
    public void registerModule(Collection<CubeModuleModel> models, ClassLoader classLoader) {
        for (CubeModuleModel model : models) {
            modules.put(model.getName(), model);
        }
    }

    public Map<String, CubeModuleModel> getModules() {
        return modules;
    }

    public void updateAccssesibilityEnable(boolean enable) {
        accessibilityEnabled = enable;
    }

    public void setCustomUnit(String unit, float pixels) {
        customUnits.put(unit, pixels);
    }

    public CubeView createView(Context context) {
        return new CubeView(context);
    }

    /**
     * A template info with a file URL and an MD5 gives a card; anything else fails.
     */
    public void createCard(CubeCardConfig config, CCardCallback callback) {
        CTemplateInfo info = config.getTemplateInfo();
        CubeCard card = new CubeCard(config.getTemplateId() + "_" + cardCount.incrementAndGet(),
                config.getLayoutChangeListener());
        if (info == null || TextUtils.isEmpty(info.getFileUrl()) || TextUtils.isEmpty(info.getMD5())) {
            callback.onLoaded(card, CCardType.CARD, config, CubeCardResultCode.CubeCardResultTemplateInvalid);
            return;
        }
        cards.add(card);
        callback.onLoaded(card, CCardType.CARD, config, CubeCardResultCode.CubeCardResultSucc);
    }

    /**
     * Every card created so far, oldest first.
     */
    public List<CubeCard> getCards() {
        return cards;
    }

    public void loadFonts(Map<String, String> fontInfos) {
        fonts.putAll(fontInfos);
    }

    public Map<String, String> getFonts() {
        return fonts;
    }
}
