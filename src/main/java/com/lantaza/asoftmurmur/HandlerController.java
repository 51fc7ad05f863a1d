/*
 * Runs Controller.handlerTick roughly once a second while the meander or the timer is active. Each
 * update call starts or stops this loop as the state changes.
 */
package com.lantaza.asoftmurmur;

import android.os.Handler;

public class HandlerController {
    private Handler handler;
    private boolean handlerActive = false;
    private Controller mController;
    private LocalService mLocalService;

    public HandlerController(Controller controller, LocalService service, Handler handler_) {
        handler = handler_;
        mController = controller;
        mLocalService = service;
    }

    public void update(RootState state) {
        Boolean needHandler = needHandler(state);
        // The handlerActive flag stops a second update from posting a second loop; the first tick
        // is posted after 1 ms.
        if (! handlerActive && needHandler) {
            handlerActive = true;
            handler.postDelayed(handlerTick, 1);
        } else if (handlerActive && ! needHandler) {
            destroy();
        }
    }

    private boolean needHandler(RootState state) {
        return state.currentState.meander.isActive || state.currentState.timer.isActive;
    }

    private Runnable handlerTick = new Runnable() {
        @Override
        public void run() {
            long timer = System.currentTimeMillis();
            HandlerController.this.mController.handlerTick();
            // the tick may have ended meander and timer, and with them the loop
            if (!handlerActive) return;

            // Subtracts the tick's own run time so ticks stay about a second apart; for example, a
            // tick that took 30 ms schedules the next one 970 ms later.
            timer = 1000 - (System.currentTimeMillis() - timer);
            HandlerController.this.handler.postDelayed(
                    HandlerController.this.handlerTick,
                    timer
            );
        }
    };

    public void destroy() {
        handlerActive = false;
        handler.removeCallbacks(handlerTick);
    }
}
