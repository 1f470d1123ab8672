/*
 * Publish message preset to the type "send files".
 */
package com.pelmeria.playlivesync;

public class InitialSyncMessage extends BasePublishMessage {
   public InitialSyncMessage() {
       this.setType("send files");
   }
}
