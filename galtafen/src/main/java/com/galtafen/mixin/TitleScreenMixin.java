/*
 * Mixin that, each time the title screen finishes init, drops its splash text and tears down its
 * Realms notifications sub-screen.
 */
package com.galtafen.mixin;

import com.mojang.realmsclient.gui.screens.RealmsNotificationsScreen;

import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.screens.TitleScreen;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// 清掉原版主菜单多余内容
@Mixin(TitleScreen.class)
public class TitleScreenMixin {

    /**
     * Shadowed fields alias the screen's own private fields, so assigning them here changes the
     * screen itself.
     */
    @Shadow private @Nullable SplashRenderer splash;
    @Shadow private @Nullable RealmsNotificationsScreen realmsNotificationsScreen;

    /**
     * TAIL runs after vanilla init has set both fields, so these nulls are not overwritten.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void galtafen$hideVanillaTitleExtras(CallbackInfo ci) {
        this.splash = null;
        if (this.realmsNotificationsScreen != null) {
            // The sub-screen gets its removed() teardown before its reference is dropped.
            this.realmsNotificationsScreen.removed();
            this.realmsNotificationsScreen = null;
        }
    }
}
