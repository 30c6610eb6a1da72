/*
 * Pairs a target host and port with the stream that requests are written to; tasks get a
 * ChannelData from a supplier they are given.
 */
package com.elveria.platform.connection;

import com.google.common.net.HostAndPort;

import io.grpc.stub.StreamObserver;

/**
 * 连接管理：任务从 ChannelData 取得目标地址和请求流
 */
public class ChannelManager {
    public static class ChannelData<T> {
        public final HostAndPort hostPort;
        /**
         * Requests are written through onNext; the tests pass the ingestion-service object here,
         * so written requests land in it.
         */
        public final StreamObserver<T> streamObserver;

        public ChannelData(HostAndPort hostPort, StreamObserver<T> streamObserver) {
            this.hostPort = hostPort;
            this.streamObserver = streamObserver;
        }
    }
}
