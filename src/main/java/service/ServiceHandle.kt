/*
 * An empty type; job 16 checks only that its payload is one.
 */
package service

class ServiceHandle
