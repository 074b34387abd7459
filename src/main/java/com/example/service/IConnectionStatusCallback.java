package com.example.service;

public interface IConnectionStatusCallback {
        /**
         * 当连接状态改变时的回调
         * @param connectedState
         * @param reason
         */
        void connectionStatusChanged(int connectedState, String reason);
}
