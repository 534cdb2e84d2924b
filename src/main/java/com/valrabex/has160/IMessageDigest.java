package com.valrabex.has160;

/**
 *  Digest 알고리즘 Interface 
 */
public interface IMessageDigest extends Cloneable {

    /**
     * Message Digest 알고리즘 명칭
     */
    String name();

    /**
     * Hash 결과값 bit 길이. 추체길이가 256bit 인 경우, 256 리턴
     */
    int hashSize();
    
    /**
     * 메시지 블록의 bit 길이. 블록 길이가 512bit 인 경우, 512 리턴.
     */
    int blockSize();
    
    /**
     * 메시지 부분 문자열의 octet 단위의 update
     */
    void update(byte input);

    /**
     * 메시지 부분 문자열의 octet 단위의 update
     * @param input message 배열
     * @param offset 메시지 배열에서 update 시작 offset
     * @param len 업데이트 길이. 전체 메시지를 처리하고자 하는 경우 input의 전체 길이. 
     */
    void update(byte[] input, int offset, int len);
    
    /**
     * hash 결과 값 리턴.
     */
    byte[] digest();

    /**
     * 이전 업데이트 결과 초기화
     */
    void reset();
    
    /**
     * Message Digest 알고리즘 테스트 벡터를 이용하여 자체 테스트를 수행
     */
    boolean selfTest();
        
    /**
     * cloning
     */
    Object clone();

}
