package com.zalletia.emylive;

/**
 * The live camera for a pro or Windows box; it streams as EMyLiveActivity9 does.
 */
public class EMyLiveProActivity extends EMyLiveActivity9 {
}
