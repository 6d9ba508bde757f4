/*
 * Subclasses the shared RabbitmqService without adding members, giving this package its own class
 * name.
 */
package com.galnovio.fiedora_cn;

public class RabbitmqService extends com.galnovio.wonderfie.apn.rabbitmq.RabbitmqService {
}
