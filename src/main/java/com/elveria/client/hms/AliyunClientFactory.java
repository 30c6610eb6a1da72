/*
 * Supplies Iceberg with OSS clients built from catalog properties. initialize must run first: it
 * parses the properties into AliyunProperties and keeps the fs_s3a_secret_token entry.
 * newOSSClient then builds a client from the endpoint, key id, key secret and that token.
 */
package com.elveria.client.hms;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.google.common.base.Preconditions;
import org.apache.iceberg.aliyun.AliyunProperties;

import java.util.Map;

public class AliyunClientFactory implements org.apache.iceberg.aliyun.AliyunClientFactory {
   private AliyunProperties aliyunProperties;
   private String securityToken;

   AliyunClientFactory() {
   }

   @Override
   public OSS newOSSClient() {
      // Fails with NullPointerException when initialize has not been called yet.
      Preconditions.checkNotNull(aliyunProperties);
      return new OSSClientBuilder().build(aliyunProperties.ossEndpoint(),
              aliyunProperties.accessKeyId(), aliyunProperties.accessKeySecret(), securityToken);
   }

   @Override
   public void initialize(Map<String, String> properties) {
      this.aliyunProperties = new AliyunProperties(properties);
      this.securityToken = properties.get("fs_s3a_secret_token");
   }

   @Override
   public AliyunProperties aliyunProperties() {
      return aliyunProperties;
   }
}
