package com.lanvafen.v8launcher;

/**
 * Stand-in for the ads service's reward of a rewarded video; none is ever given.
 */
public interface RewardItem {
}
