package br.com.bravodex.pinpad.api.miura;

import br.com.bravodex.pinpad.api.PINAPIErrorCodes;
import br.com.bravodex.pinpad.api.types.CommandAPDU;
import br.com.bravodex.pinpad.api.types.TLVData;
import br.com.bravodex.pinpad.api.types.TimeUtils;
import br.com.bravodex.pinpad.api.types.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 *
 * Classe que implementa funcoes utilitarias e parsing do protocolo de comunicacao do pinpad Miura
 *
 */

public class PinpadComm {
    public static final byte NAD = 1; //id fixo (byte)
    public static final byte PCB = 0;
    public static final byte PCB_RESPONSE = 0;
    public static final byte PCB_UNSOLICITED = (byte)0x40;
    public static final byte PCB_CHAINED = 1;

    //diferentes MPI Classes
    private static final byte MPI_CLASS_BASE = 0;
    private static final byte MPI_CLASS_SYSTEM = (byte)0xd0;
    private static final byte MPI_CLASS_UI = (byte)0xd2;
    private static final byte MPI_CLASS_EMV = (byte)0xde;
    private static final byte MPI_CLASS_P2PE = (byte)0xee;

    //Instrucoes Base
    private static final byte MPI_INS_RESET = 0;
    private static final byte MPI_INS_ABORT = (byte)-1;
    private static final byte MPI_INS_GET_CONFIG = 1;
    private static final byte MPI_INS_GET_DEV_INFO = 2;
    private static final byte MPI_INS_GET_DATA = (byte)0xca;
    private static final byte MPI_INS_PUT_DATA = (byte)0xda;
    //APDU Instrucoes
    private static final byte MPI_INS_SELECT_FILE = (byte)0xa4;
    private static final byte MPI_INS_READ_BINARY = (byte)0xb0;
    private static final byte MPI_INS_UPDATE_BINARY = (byte)0xd6;
    private static final byte MPI_INS_STREAM_BINARY = (byte)0xd7;

    //System Instrucoes
    private static final byte MPI_INS_CARD_STATUS = 0x60;
    private static final byte MPI_INS_KEYBOARD_STATUS = 0x61;
    private static final byte MPI_INS_BATTERY_STATUS = 0x62;

    //UI Instrucoes
    private static final byte MPI_INS_DISPLAY_TEXT = 1;
    private static final byte MPI_INS_GET_NUMERIC_DATA = 4;
    private static final byte MPI_INS_GET_SECURE_PAN = 0x5a;

    //EMV Instrucoes
    private static final byte MPI_INS_GET_NEXT_TSC = 2;
    private static final byte MPI_INS_START_TRANS = (byte)0xd1;
    private static final byte MPI_INS_CONTINUE_TRANS = (byte)0xd2;
    private static final byte MPI_INS_ONLINE_PIN = (byte)0xd6;

    //System Instrucoes
    private static final byte MPI_INS_SYSTEM_CLOCK = 0x10;

    //P2PE Instrucoes
    private static final byte MPI_INS_P2PE_STATUS = (byte)0xe0;
    private static final byte MPI_INS_P2PE_INIT = (byte)0xe1;
    private static final byte MPI_INS_P2PE_IMPORT = (byte)0xe2;
    private static final byte MPI_INS_P2PE_GET_ENC_DATA = (byte)0xe3;
    private static final byte MPI_INS_P2PE_VERIFY_MAC = (byte)0xe4;
    private static final byte MPI_INS_P2PE_GET_KSN = (byte)0xe5;

    // timeout padrao dos comandos
    private static final int DEFAULT_TIMEOUT = 1000;

    //Status bytes
    public static final byte CS_ENABLE_UNSOLICITED_MSG = 1;
    public static final byte CS_ENABLE_ATR = 2;
    public static final byte CS_ENABLE_MAG_STRIPE_T1 = 4;
    public static final byte CS_ENABLE_MAG_STRIPE_T2 = 8;
    public static final byte CS_ENABLE_MAG_STRIPE_T3 = 16;

    //Miura Responses
    private static final byte[] CMD_RESP_SUCCESS = {(byte)0x90, (byte)0x00};

    private CommBluetooth mComm = null;
    private LinkedBlockingQueue<ByteArrayOutputStream> mUnsolicitedList = null;

    private boolean mTerminateCommOnClose = false;

    private byte[] mLastMiuraRespStatus = new byte[2];

    /**
     * Inicializa objetos internos
     */
    public PinpadComm(){
        mUnsolicitedList = new LinkedBlockingQueue<>();
    }

    /**
     * Abertura da porta de comunicacao e todo o protocolo necessario para que a tarefa seja executada
     * @param btName - Endereco MAC Bluetooth do equipamento
     * @param timeout - tempo de espera para que o Pinpad responda a solicitacao em milissegundos
     * @return 0 - caracteriza sucesso, qualquer outro valor caracteriza falha
     */
	public int open(String btName, int timeout){

        //se objeto comm ainda nao foi criado
        if (mComm == null) {
            mComm = new CommBluetooth();
        }

        //ret assume o mesmo status de conexao ou protocolo do comm, depois faz o mapeamento para os valores do pinpad
        CommInterface.CommResult ret = mComm.open(btName, timeout);

        if (ret == CommInterface.CommResult.COMM_Success) //se conexao ou protocolo obteve sucesso
            mTerminateCommOnClose = true; //fecha conexao no metodo close()
	    if (ret == CommInterface.CommResult.COMM_Timeout) //se conexao ou protocolo deu timeout
	        mComm = null;

	    return getCommResult(ret);
	}

    /**
     * Fechamento da porta de comunicacao
     * @return 0 - caracteriza sucesso, qualquer outro valor caracteriza falha
     */
	public int close(){
        CommInterface.CommResult ret;
        if (mComm != null) {

            if (mTerminateCommOnClose) {
                ret = mComm.close();
                if(!mComm.isOpened())
                    this.mComm = null;
                return getCommResult(ret);
            }
            else
                return 0;
        }
        else{
            return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
        }
	}

    /**
     * Mapeamento do resultado de um comm para o resultado de um pinpad
     * @param res - resultado do comm
     * @return - resultado do comm mapeado para o pinpad
     */
    private int getCommResult(CommInterface.CommResult res)
    {
        switch(res){
            case COMM_Success:
                return 0;
            case COMM_Timeout:
                return PINAPIErrorCodes.PINAPI_ERR_TIMEOUT;
            case COMM_Unsupported:
                return PINAPIErrorCodes.PINAPI_ERR_NOT_SUPPORTED;
            default:
                return PINAPIErrorCodes.PINAPI_ERR_UNKNOWN_ERROR;
        }
    }

    /**
     * Funcao responsavel por resetar o pinpad e retornar seus status
     * @param resetType - tipo de reset que sera executado
     * @return resultado de execucao da tarefa solicitada
     */
	public int reset(byte resetType){
        return reset(resetType, null);
    }


    /**
     * Funcao responsavel por resetar o pinpad e retornar seus status
     * @param resetType - tipo de reset que sera executado
     * @param dataOut - dados retornados pelo pinpad
     * @return resultado de execucao da tarefa solicitada
     */
	public int reset(byte resetType, ByteArrayOutputStream dataOut) {

        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_SYSTEM, MPI_INS_RESET, resetType, (byte) 0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());

            mComm.lock(); //bloqueia fila de escrita e leitura do comm
            mComm.purge(); //limpa fila de escrita e leitura do comm

            ret = mComm.write(devCmd, DEFAULT_TIMEOUT); //envia o comando para execucao
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (dataOut != null)
                                dataOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock(); //desbloqueia fila de escrita e leitura do comm
            return getCommResult(ret); //retorna status de execucao do comando mapeado para o pinpad
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
    }

    /**
     * Funcao responsavel por cancelar a operacao atual
     * @return resultado de execucao da tarefa solicitada
     */
    public int abort() {

        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_SYSTEM, MPI_INS_ABORT, (byte) 0x00, (byte) 0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());

            mComm.lock(); //bloqueia fila de escrita e leitura do comm
            mComm.purge(); //limpa fila de escrita e leitura do comm

            ret = mComm.write(devCmd, DEFAULT_TIMEOUT); //envia o comando para execucao
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {}
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock(); //desbloqueia fila de escrita e leitura do comm
            return getCommResult(ret); //retorna status de execucao do comando mapeado para o pinpad
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
    }

    /**
     * Funcao responsavel por retornar as configuracoes do pinpad e pelos applets nele instalados
     * @param dataOut - String contendo as configuracoes do pinpad e pelos applets nele instalados
     * @return resultado de execucao da tarefa solicitada
     */
	public int getConfiguration(ByteArrayOutputStream dataOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia comando em Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_SYSTEM, MPI_INS_GET_CONFIG, (byte) 0x00, (byte) 0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    //resposta da mensagem enviada acima
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (dataOut != null)
                                dataOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao responsavel por retornar as informacoes gerais do pinpad
     * @param dataOut - String contendo as informacoes gerais o pinpad
     * @return resultado de execucao da tarefa solicitada
     */
	public int getDeviceInfo(ByteArrayOutputStream dataOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia comando em Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_SYSTEM, MPI_INS_GET_DEV_INFO, (byte) 0x00, (byte) 0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (dataOut != null)
                                dataOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();

            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao responsavel por retornar o valor da TAG solicitada na requisicao
     * @param tag - codigo da TAG solicitada
     * @param dataOut - dados da TAG solicitada
     * @return resultado de execucao da tarefa solicitada
     */
	public int getData(byte[] tag, ByteArrayOutputStream dataOut){

        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU((byte)0x00, MPI_INS_GET_DATA, tag[0], tag[1]);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (dataOut != null)
                                dataOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao responsavel por alterar o valor da TAG solicitada na requisicao
     * @param tag - codigo da TAG que sera alterada
     * @param dataIn - novo valor do conteudo da TAG solicitada
     * @return resultado de execucao da tarefa solicitada
     */
	public int putData(byte[] tag, byte[] dataIn){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU((byte)0x00, MPI_INS_PUT_DATA, tag[0], tag[1], dataIn);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {}
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para a selecao de um arquivo
     * @param fileName - nome do arquivo que sera selecionado
     * @param mode - modo do arquivo que sera selecionado
     * @param dataOut - informacoes do arquivo solicitado
     * @return resultado de execucao da tarefa solicitada
     */
	public int selectFile(byte[] fileName, byte mode, ByteArrayOutputStream dataOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU((byte)0x00, MPI_INS_SELECT_FILE, mode, (byte)0x00, fileName);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (dataOut != null)
                                dataOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para a leitura do conteudo de um arquivo
     * @param fileOffset - offset do arquivo que sera lido
     * @param dataOut - informacoes do arquivo solicitado
     * @return resultado de execucao da tarefa solicitada
     */
	public int readBinary(byte[] fileOffset, ByteArrayOutputStream dataOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;
            CommandAPDU cmdAPDU = null;

            //Envia o comando em APDU embrulhado por Miura
            if ((fileOffset[0] & (byte)0x80) == (byte)0x80) {
                byte[] data = new byte[1];
                data[0] = fileOffset[2];
                cmdAPDU = new CommandAPDU((byte) 0x00, MPI_INS_READ_BINARY, fileOffset[0], fileOffset[1], data, (byte) 0xfe);
            }
            else
                cmdAPDU = new CommandAPDU((byte)0x00, MPI_INS_READ_BINARY, fileOffset[0], fileOffset[1], (byte)0xfe);

            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (dataOut != null)
                                dataOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para a escrita do conteudo de um arquivo
     * @param fileOffset - offset do arquivo que sera lido
     * @param dataIn - conteudo a ser escrito de um arquivo
     * @return resultado de execucao da tarefa solicitada
     */
	public int updateBinary(byte[] fileOffset, byte[] dataIn){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;
            CommandAPDU cmdAPDU = null;

            //Envia o comando em APDU embrulhado por Miura
            if ((fileOffset[0] & (byte)0x80) == (byte)0x80) {
                byte[] data = new byte[1 + dataIn.length];
                data[0] = fileOffset[2];
                System.arraycopy(dataIn, 0, data, 1, dataIn.length);
                cmdAPDU = new CommandAPDU((byte) 0x00, MPI_INS_UPDATE_BINARY, fileOffset[0], fileOffset[1], data);
            }
            else
                cmdAPDU = new CommandAPDU((byte)0x00, MPI_INS_UPDATE_BINARY, fileOffset[0], fileOffset[1], dataIn);

            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {}
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para a escrita do conteudo de um arquivo em modo stream
     * @param offset - offset do arquivo que sera lido
     * @param timeout - tempo de execucao da tarefa em segundos
     * @param dataIn - conteudo a ser escrito de um arquivo
     * @param md5Out - checksum MD5 do arquivo que foi modificado
     * @return resultado de execucao da tarefa solicitada
     */
	public int streamBinary(byte[] offset, byte timeout, byte[] dataIn, ByteArrayOutputStream md5Out){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;
            byte[] streamSize = Utils.getBytesFromInt(dataIn.length);
            streamSize = Arrays.copyOfRange(streamSize, 1, 4);
            TLVData templateTag = new TLVData(new byte[]{(byte)0xe0},new byte[1], new byte[1]);
            templateTag.getChildren().add(new TLVData(new byte[]{(byte)0xDF, (byte)0xA1, (byte)0x01}, new byte[]{(byte)0x03}, offset));
            templateTag.getChildren().add(new TLVData(new byte[]{(byte)0xDF, (byte)0xA1, (byte)0x02}, new byte[]{(byte)0x03}, streamSize));
            templateTag.getChildren().add(new TLVData(new byte[]{(byte)0xDF, (byte)0xA1, (byte)0x03}, new byte[]{(byte)0x01}, new byte[]{timeout}));
            templateTag.updateFromChildren();


            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU((byte)0x00, MPI_INS_STREAM_BINARY, (byte)0x01, (byte)0x00, templateTag.getRawData());

            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            if (ret == CommInterface.CommResult.COMM_Success) {
                ret = mComm.write(dataIn, 300000);

                //Resposta da mensagem enviada acima
                if (ret == CommInterface.CommResult.COMM_Success) {
                    ByteArrayOutputStream readed = new ByteArrayOutputStream();
                    try {
                        ret = readResponse(readed, DEFAULT_TIMEOUT);
                        if (ret == CommInterface.CommResult.COMM_Success) {
                            if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                                TLVData respObj = new TLVData(readed.toByteArray());

                                TLVData md5Obj = respObj.findTag(new byte[]{(byte)0xDF, (byte)0xA1, (byte)0x04});

                                if (md5Obj != null)
                                    md5Out.write(md5Obj.getValue());
                            }
                            else
                                ret = CommInterface.CommResult.COMM_Error;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        ret = CommInterface.CommResult.COMM_Error;
                    }
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para a obtencao do estado do dispositivo
     * @param enableUMs - ativar as mensagens UMs
     * @param cardStatus - estado do cartao
     * @return resultado de execucao da tarefa solicitada
     */
	public int cardStatus(byte enableUMs, CardStatus cardStatus){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_SYSTEM, MPI_INS_CARD_STATUS, enableUMs, (byte)0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);

                    //Resposta do unsolicited message
                    //Unsolicited nao eh common, nao vem imediatamente a resposta de ENABLE (pode demorar)
                    if (mUnsolicitedList.size() > 0) {
                        readed = getUnsolicitedMessage();
                        byte[] cardData = Utils.getDataFromMiuraPacket(readed.toByteArray());
                        TLVData respObj = new TLVData(cardData);

                        TLVData cardStatusTag = respObj.findTag(new byte[]{(byte)0x48});

                        if (cardStatusTag != null) {
                            if (cardStatus != null) {
                                CardStatus cs = getCardStatusFromBytes(cardStatusTag.getValue());
                                cardStatus.cardPresent = cs.cardPresent;
                                cardStatus.EMVCompatible = cs.EMVCompatible;
                                cardStatus.MSRDataAvailable = cs.MSRDataAvailable;
                                cardStatus.Track1Available = cs.Track1Available;
                                cardStatus.Track2Available = cs.Track2Available;
                                cardStatus.Track3Available = cs.Track3Available;
                            }
                        }
                        ret = CommInterface.CommResult.COMM_Success;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para configurar a utilizacao do teclado
     * @param unsolicitedKbStatus - ativar as mensagens UMs
     * @param keyboardBacklight - deve-se ligar o backlight do teclado
     * @return resultado de execucao da tarefa solicitada
     */
	public int  keyboardStatus(boolean unsolicitedKbStatus, boolean keyboardBacklight){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;
            byte P1 = (byte)(unsolicitedKbStatus ? 1 : 0);
            byte P2 = (byte)(keyboardBacklight ? 1 : 0);

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_SYSTEM, MPI_INS_KEYBOARD_STATUS, P1, P2);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para o status da bateria
     * @param sleepOnLowBattery - permite o desligamento automatico
     * @param btrStatus - status da bateria
     * @return resultado de execucao da tarefa solicitada
     */
	public int batteryStatus(boolean sleepOnLowBattery, ByteArrayOutputStream btrStatus){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Ajusta o desligamento automatico com bateria baixa
            byte P1 = (byte)(sleepOnLowBattery ? 1 : 0);

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_SYSTEM, MPI_INS_BATTERY_STATUS, P1, (byte)0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            TLVData respObj = new TLVData(readed.toByteArray());
                            btrStatus.write(respObj.getValue());
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para a exibicao de mensagens na tela
     * @param displayType - tipo de exibicao que sera utilizado
     * @param options - opcao de visualizacao em tela da mensagem
     * @param text - texto que sera exibido na tela
     * @return resultado de execucao da tarefa solicitada
     */
	public int displayText(byte displayType, byte options, byte[] text){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_UI, MPI_INS_DISPLAY_TEXT, displayType, options, text);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {}
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para a obtencao de um valor criptografado
     * @param autoEnd - se o sistema deve reconhecer o final automaticamente
     * @param backlightOn - se a iluminacao deve ser ligada
     * @param maxDigits - numero maximo de digitos inseridos
     * @param dataOut - dados de saida desta funcao
     * @return resultado de execucao da tarefa solicitada
     */
	public int getNumericData(boolean autoEnd, boolean backlightOn, byte maxDigits, ByteArrayOutputStream dataOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            byte P1 = (byte)(autoEnd ? 1 : 0);
            byte P2 = (byte)(backlightOn ? 1 : 0);

            byte[] secPromptIdx = new byte[3];
            byte[] numFormat = new byte[2];
            numFormat[0] = maxDigits;

            TLVData templateTag = new TLVData(new byte[]{(byte)0xe0},new byte[1], new byte[1]);
            TLVData secPromptIdxTag = new TLVData(new byte[]{}, new byte[]{(byte)0x03}, secPromptIdx);
            TLVData numFormatTag = new TLVData(new byte[]{}, new byte[]{(byte)0x02}, numFormat);
            templateTag.getChildren().add(secPromptIdxTag);
            templateTag.getChildren().add(numFormatTag);
            templateTag.updateFromChildren();

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_UI, MPI_INS_GET_NUMERIC_DATA, P1, P2, templateTag.getRawData());

            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            TLVData respObj = new TLVData(readed.toByteArray());
                            TLVData numData = respObj.findTag(new byte[]{});

                            if (numData != null)
                                dataOut.write(numData.getValue());
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para a obtencao do valor segura de PAN
     * @param backlightOn - se a iluminacao deve ser ligada
     * @param dataOut - dados de saida desta funcao
     * @return resultado de execucao da tarefa solicitada
     */
	public int getSecurePAN(boolean backlightOn, ByteArrayOutputStream dataOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            byte P2 = (byte)(backlightOn ? 1 : 0);

            byte[] secPromptIdx = new byte[3];
            TLVData templateTag = new TLVData(new byte[]{(byte)0xe0},new byte[1], new byte[1]);
            TLVData secPromptIdxTag = new TLVData(new byte[]{}, new byte[]{(byte)0x03}, secPromptIdx);
            templateTag.getChildren().add(secPromptIdxTag);
            templateTag.updateFromChildren();

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_UI, MPI_INS_GET_SECURE_PAN, (byte)0x00, P2, templateTag.getRawData());

            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            TLVData respObj = new TLVData(readed.toByteArray());
                            TLVData panData = respObj.findTag(new byte[]{});

                            if (panData != null)
                                dataOut.write(panData.getValue());
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para a obtencao da proxima TSC (Transaction Serial Counter)
     * @param tscOut - dados da proxima TSC
     * @return resultado de execucao da tarefa solicitada
     */
	public int getNextTSC(ByteArrayOutputStream tscOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_EMV, MPI_INS_GET_NEXT_TSC, (byte)0x00, (byte)0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            TLVData respObj = new TLVData(readed.toByteArray());
                            TLVData tscTag = respObj.findTag(new byte[]{});

                            if (tscTag != null)
                                tscOut.write(tscTag.getValue());
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para iniciar a transacao
     * @param dataIn - dados de entrada da funcao para iniciar a transacao
     * @param dataOut - dados de saida da funcao para o inicio da transacao
     * @return resultado de execucao da tarefa solicitada
     */
	public int startTransaction(StartTransactionData dataIn, ByteArrayOutputStream dataOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            TLVData templateTag = new TLVData(new byte[]{(byte)0xE0},new byte[1], new byte[1]);
            if (dataIn.amount != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9F, (byte)0x02}, new byte[]{(byte)0x06}, dataIn.amount));
            if (dataIn.date != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9A}, new byte[]{(byte)0x03}, dataIn.date));
            if (dataIn.time != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9F, (byte)0x21}, new byte[]{(byte)0x03}, dataIn.time));
            if (dataIn.type != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9C}, new byte[]{(byte)0x01}, dataIn.type));
            if (dataIn.currencyCode != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x5F, (byte)0x2A}, new byte[]{(byte)0x02}, dataIn.currencyCode));
            if (dataIn.currencyExp != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x5F, (byte)0x36}, new byte[]{(byte)0x01}, dataIn.currencyExp));
            if (dataIn.terminalId != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9F, (byte)0x1C}, new byte[]{(byte)0x08}, dataIn.terminalId));
            if (dataIn.tsc != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9F, (byte)0x41}, new byte[]{(byte)dataIn.tsc.length}, dataIn.tsc));
            if (dataIn.trmStage != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0xDF, (byte)0xA2, (byte)0x01}, new byte[]{(byte)0x01}, dataIn.trmStage));
            if (dataIn.appSelection != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0xDF, (byte)0xA2, (byte)0x02}, new byte[]{(byte)0x01}, dataIn.appSelection));

            templateTag.updateFromChildren();

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_EMV, MPI_INS_START_TRANS, (byte)0x00, (byte)0x00, templateTag.getRawData());

            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, 1000 * 300);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        setLastMiuraRespStatus(readed.toByteArray());

                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (dataOut != null)
                                dataOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else {
                            ret = CommInterface.CommResult.COMM_Error;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para continuar a transacao
     * @param dataIn - dados de entrada da funcao para continuar a transacao
     * @param dataOut - dados de saida da funcao para a continuacao da transacao
     * @return resultado de execucao da tarefa solicitada
     */
	public int continueTransaction(ContinueTransactionData dataIn, ByteArrayOutputStream dataOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            TLVData templateTag = new TLVData(new byte[]{(byte) 0xE0}, new byte[1], new byte[1]);
            if (dataIn.appSelData != null) {
                if (dataIn.appSelData.chosenAID != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9F, (byte)0x06}, new byte[]{(byte)dataIn.appSelData.chosenAID.length}, dataIn.appSelData.chosenAID));
            }
            else if (dataIn.termRiskManagData != null) {

                if (dataIn.termRiskManagData.type != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9C}, new byte[]{(byte)0x01}, dataIn.termRiskManagData.type));
                if (dataIn.termRiskManagData.amount != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9F, (byte)0x02}, new byte[]{(byte)0x06}, dataIn.termRiskManagData.amount));
                if (dataIn.termRiskManagData.amountBinary != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x81}, new byte[]{(byte)0x04}, dataIn.termRiskManagData.amountBinary));
                if (dataIn.termRiskManagData.currencyCode != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x5F, (byte)0x2A}, new byte[]{(byte)0x02}, dataIn.termRiskManagData.currencyCode));
                if (dataIn.termRiskManagData.currencyExp != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x5F, (byte)0x36}, new byte[]{(byte)0x01}, dataIn.termRiskManagData.currencyExp));
                if (dataIn.termRiskManagData.termFloorLimit != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9F, (byte)0x1B}, new byte[]{(byte)0x04}, dataIn.termRiskManagData.termFloorLimit));
            }
            else if (dataIn.onlineAuthData != null) {

                if (dataIn.onlineAuthData.decision != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0xC0}, new byte[]{(byte)0x01}, dataIn.onlineAuthData.decision));
                if (dataIn.onlineAuthData.ARC != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x8A}, new byte[]{(byte)0x02}, dataIn.onlineAuthData.ARC));
                if (dataIn.onlineAuthData.scriptTemplate1 != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x71}, dataIn.onlineAuthData.scriptTemplate1));
                if (dataIn.onlineAuthData.scriptTemplate2 != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x72}, dataIn.onlineAuthData.scriptTemplate2));
                if (dataIn.onlineAuthData.issuerAuthData != null)
                    templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x91}, new byte[]{(byte)dataIn.onlineAuthData.issuerAuthData.length}, dataIn.onlineAuthData.issuerAuthData));
            }

            templateTag.updateFromChildren();

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_EMV, MPI_INS_CONTINUE_TRANS, (byte) 0x00, (byte) 0x00, templateTag.getRawData());

            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, 1000 * 300);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        setLastMiuraRespStatus(readed.toByteArray());

                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (dataOut != null)
                                dataOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else {
                            ret = CommInterface.CommResult.COMM_Error;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para realizar a operacao de Online Pin
     * @param dataIn - dados de entrada da funcao para a operacao de Online Pin
     * @param dataOut - dados de saida da funcao para a continuacao da transacao
     * @return resultado de execucao da tarefa solicitada
     */
	public int onlinePIN(OnlinePIN dataIn, ByteArrayOutputStream dataOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            TLVData templateTag = new TLVData(new byte[]{(byte) 0xE0}, new byte[1], new byte[1]);

            if (dataIn.amount != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9F, (byte)0x02}, new byte[]{(byte)0x06}, dataIn.amount));

            if (dataIn.appLabel != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x50}, new byte[]{(byte)dataIn.appLabel.length}, dataIn.appLabel));

            if (dataIn.msrPAN != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0xDF, (byte)0xAE, (byte)0x22}, new byte[]{(byte)dataIn.msrPAN.length}, dataIn.msrPAN));

            if (dataIn.iccPAN != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x5A}, new byte[]{(byte)dataIn.iccPAN.length}, dataIn.iccPAN));

            if (dataIn.currencyCode != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x5F, (byte)0x2A}, new byte[]{(byte)0x02}, dataIn.currencyCode));

            if (dataIn.currencyExp != null)
                templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x5F, (byte)0x36}, new byte[]{(byte)0x01}, dataIn.currencyExp));

            templateTag.updateFromChildren();

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_EMV, MPI_INS_ONLINE_PIN, (byte) 0x01, (byte) 0x00, templateTag.getRawData());

            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                TimeUtils tu = new TimeUtils();
                tu.start(dataIn.timeout);
                try {
                    do {
                        ret = readResponse(readed, 1000 * 300);
                        if (ret == CommInterface.CommResult.COMM_Success) {
                            if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                                if (dataOut != null) {
                                    dataOut.write(readed.toByteArray(), 0, readed.size() - 2);
                                }
                                break;
                            }
                            ret = CommInterface.CommResult.COMM_Error;
                            break;
                        }

                        if (tu.checkTimeout()) {
                            ret = CommInterface.CommResult.COMM_Timeout;
                            break;
                        }
                    } while (true);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para obter a data e hora atuais
     * @param dataOut - dados de saida
     * @return resultado de execucao da tarefa solicitada
     */
	public int getDateTime(ByteArrayOutputStream dataOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_SYSTEM, MPI_INS_SYSTEM_CLOCK, (byte) 0x00, (byte) 0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (dataOut != null)
                                dataOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();

            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para definir a data e hora atuais
     * @param date - data
     * @param time - hora
     * @return resultado de execucao da tarefa solicitada
     */
	public int setDateTime(byte[] date, byte[] time){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            TLVData templateTag = new TLVData(new byte[]{(byte) 0xE0}, new byte[1], new byte[1]);
            templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9A}, new byte[]{(byte)0x03}, date));
            templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x9F, (byte)0x21}, new byte[]{(byte)0x03}, time));
            templateTag.updateFromChildren();

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_SYSTEM, MPI_INS_SYSTEM_CLOCK, (byte) 0x00, (byte) 0x00, templateTag.getRawData());
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para obter o status P2PE
     * @param statusOut - dados de saida
     * @return resultado de execucao da tarefa solicitada
     */
	public int p2pe_Status(ByteArrayOutputStream statusOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_P2PE, MPI_INS_P2PE_STATUS, (byte) 0x00, (byte) 0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());
            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (statusOut != null)
                                statusOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para realizar a inicializacao da operacao P2PE
     * @return resultado de execucao da tarefa solicitada
     */
	public int p2pe_Initialize(){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_P2PE, MPI_INS_P2PE_INIT, (byte) 0x00, (byte) 0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());


            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para realizar a importacao da operacao P2PE
     * @return resultado de execucao da tarefa solicitada
     */
	public int p2pe_Import(){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_P2PE, MPI_INS_P2PE_IMPORT, (byte) 0x00, (byte) 0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());

            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para realizar a aquisicao de dados criptografados
     * @param dataOut - dados de saida
     * @return resultado de execucao da tarefa solicitada
     */
	public int p2pe_GetEncryptedData(ByteArrayOutputStream dataOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            byte[] reqObjs = new byte[0];
            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_P2PE, MPI_INS_P2PE_GET_ENC_DATA, (byte) 0x00, (byte) 0x00, reqObjs);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());

            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (dataOut != null)
                                dataOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada para obter o KSN atual
     * @param ksnOut - dados de saida
     * @return resultado de execucao da tarefa solicitada
     */
	public int p2pe_GetKSN(ByteArrayOutputStream ksnOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_P2PE, MPI_INS_P2PE_GET_KSN, (byte) 0x00, (byte) 0x00);
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());

            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (ksnOut != null)
                                ksnOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao utilizada realizar a conferencia do MAC
     * @param dataToCheck - dados para serem validados
     * @param mac - MAC utilizado
     * @param resOut - dados de saida
     * @return resultado de execucao da tarefa solicitada
     */
	public int verifyMAC(byte[] dataToCheck, byte[] mac, ByteArrayOutputStream resOut){
        if (mComm != null) {
            CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;

            byte[] fileName = new byte[0];
            TLVData templateTag = new TLVData(new byte[]{(byte) 0xE0}, new byte[1], new byte[1]);
            templateTag.getChildren().add(new TLVData(new byte[]{(byte)0x84}, new byte[]{(byte)0x03}, fileName));
            templateTag.getChildren().add(new TLVData(new byte[]{}, new byte[]{(byte)mac.length}, mac));
            templateTag.updateFromChildren();

            //Envia o comando em APDU embrulhado por Miura
            CommandAPDU cmdAPDU = new CommandAPDU(MPI_CLASS_SYSTEM, MPI_INS_P2PE_VERIFY_MAC, (byte) 0x00, (byte) 0x00, templateTag.getRawData());
            byte [] devCmd = Utils.buildMiuraPacket(cmdAPDU.getAPDU());

            mComm.lock();
            mComm.purge();
            ret = mComm.write(devCmd, DEFAULT_TIMEOUT);

            //Resposta da mensagem enviada acima
            if (ret == CommInterface.CommResult.COMM_Success) {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                try {
                    ret = readResponse(readed, DEFAULT_TIMEOUT);
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        if (Utils.checkResponse(readed.toByteArray(), CMD_RESP_SUCCESS)) {
                            if (resOut != null)
                                resOut.write(readed.toByteArray(), 0, readed.size() - 2);
                        }
                        else
                            ret = CommInterface.CommResult.COMM_Error;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    ret = CommInterface.CommResult.COMM_Error;
                }
            }
            mComm.unlock();
            return getCommResult(ret);
        }
        return PINAPIErrorCodes.PINAPI_ERR_NOT_OPEN;
	}

    /**
     * Funcao de sistema utilizada para realizar a leitura de mensagens não solicitadas do pinpad
     * @return proxima mensgaem não solicitada
     */
    public ByteArrayOutputStream getUnsolicitedMessage() {
        if (mUnsolicitedList.size() <= 0) { //se nao tem unsolicited na lista, tenta ler mais
            try {
                ByteArrayOutputStream readed = new ByteArrayOutputStream();
                readResponse(readed, 50 * 5);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mUnsolicitedList.size() > 0) {
            try {
                return mUnsolicitedList.remove();
            }
            catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Funcao de sistema utilizada para realizar a limpeza da lista de mensagens nao lidas
     */
    public void clearUnsolicitedMessages() {
        mUnsolicitedList.clear();
    }

    /**
     * Transforma um array de bytes em um objeto do estado do cartao
     * @param stBytes - array de bytes
     * @return objeto do estado do cartao formatado
     */
    public CardStatus getCardStatusFromBytes(byte[] stBytes) {
        CardStatus cardStatus = new CardStatus();
        cardStatus.cardPresent = (stBytes[0] & 0x01) == 0x01;
        cardStatus.EMVCompatible = (stBytes[0] & 0x02) == 0x02;
        cardStatus.MSRDataAvailable = (stBytes[1] & 0x01) == 0x01;
        cardStatus.Track1Available = (stBytes[1] & 0x02) == 0x02;
        cardStatus.Track2Available = (stBytes[1] & 0x04) == 0x04;
        cardStatus.Track3Available = (stBytes[1] & 0x08) == 0x08;
        return cardStatus;
    }

    /**
     * Salva o ultimo status da execucao em Miura
     * @param resp - status da execucao do Miura
     */
    private void setLastMiuraRespStatus(byte[] resp) {
        mLastMiuraRespStatus[0] = resp[resp.length - 2];
        mLastMiuraRespStatus[1] = resp[resp.length - 1];
    }

    /**
     * Coleta o ultimo status do Miura
     * @return status da execucao anterior do Miura
     */
    public byte[] getLastMiuraRespStatus() {
        return mLastMiuraRespStatus;
    }

    /**
     * Classe que esta no formato de um objeto que contem o status do cartao do Pinpad
     */
    public class CardStatus {
        public boolean cardPresent;
        public boolean EMVCompatible;
        public boolean MSRDataAvailable;
        public boolean Track1Available;
        public boolean Track2Available;
        public boolean Track3Available;
    }

    /**
     * Classe que contem o modelo dos dados de transacao inicial
     */
    public class StartTransactionData {
        public byte[] amount;
        public byte[] amountOther;
        public byte[] date;
        public byte[] time;
        public byte[] type;
        public byte[] currencyCode;
        public byte[] currencyExp;
        public byte[] terminalId;
        public byte[] tsc;
        public byte[] trmStage;
        public byte[] appSelection;
    }

    /**
     * Classe que contem o modelo dos dados de transacao subsequente
     */
    public class ContinueTransactionData {
        public class AppSelection {
            public byte[] chosenAID;
        }
        public class TerminalRiskManagement {
            public byte[] type;
            public byte[] amount;
            public byte[] amountBinary;
            public byte[] currencyCode;
            public byte[] currencyExp;
            public byte[] termFloorLimit;
        }
        public class OnlineAuthorization {
            public byte[] decision;
            public byte[] ARC;
            public byte[] scriptTemplate1;
            public byte[] scriptTemplate2;
            public byte[] issuerAuthData;
        }

        AppSelection appSelData;
        TerminalRiskManagement termRiskManagData;
        OnlineAuthorization onlineAuthData;
    }

    /**
     * Classe que contem o modelo dos dados de transacao de OnlinePin
     */
    public class OnlinePIN {
        public long timeout;
        public byte[] amount;
        public byte[] appLabel;
        public byte[] msrPAN;
        public byte[] iccPAN;
        public byte[] currencyCode;
        public byte[] currencyExp;
    }

    /**
     * Le as informacoes sobre interfaces em formato RAPDU
     * @param output - resposta do metodo
     * @param timeout - tempo de espera em milissegundos
     * @return resultado de execucao da funcao
     * @throws IOException - caso a escrita na resposta falhe
     * @throws InterruptedException - caso a insercao na fila de mensagens nao solicitadas seja interrompida
     */
    private CommInterface.CommResult readResponse(ByteArrayOutputStream output, int timeout) throws IOException, InterruptedException {
        CommInterface.CommResult ret = CommInterface.CommResult.COMM_Error;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        TimeUtils tu = new TimeUtils();
        tu.start(timeout);

        while (true) {

            if (tu.checkTimeout()) {
                ret = CommInterface.CommResult.COMM_Timeout;
                return ret;
            }

            received.reset(); // Bytes of a failed or unrecognised packet are not kept
            ret = receiveProtocol(received);
            if (ret == CommInterface.CommResult.COMM_Success) {
                byte PCB = received.toByteArray()[1];
                if (PCB == PCB_RESPONSE)
                    break;
                else if (PCB == PCB_UNSOLICITED) {
                    mUnsolicitedList.put(received);
                    received = new ByteArrayOutputStream();
                }
                else if (PCB == PCB_CHAINED) { //SE RESPOSTA COMBINADA, COLETA DADOS ENCADEADOS
                    byte[] resp = Utils.getDataFromMiuraPacket(received.toByteArray());
                    output.write(resp);
                    received = new ByteArrayOutputStream();
                }
            }
        }

        byte[] resp = Utils.getDataFromMiuraPacket(received.toByteArray());
        output.write(resp);

        return ret;
    }

    /**
     * Le um pacote do protocolo Miura (NAD, PCB, LEN, dados e LRC)
     * @param output - resposta do metodo
     * @return resultado de execucao da funcao
     */
    private CommInterface.CommResult receiveProtocol(ByteArrayOutputStream output) {

        CommInterface.CommResult ret = mComm.read(50, 1, output); //nad

        if (ret == CommInterface.CommResult.COMM_Success) {
            if (output.toByteArray()[0] == (byte)0x01) {
                ret = mComm.read(25, 1, output); //pcb
                if (ret == CommInterface.CommResult.COMM_Success) {
                    ret = mComm.read(25, 1, output); //len
                    if (ret == CommInterface.CommResult.COMM_Success) {
                        byte dataLen = output.toByteArray()[2];
                        ret = mComm.read(1000, dataLen & 0xff, output); //dados
                        if (ret == CommInterface.CommResult.COMM_Success) {
                            byte correctLRC = Utils.getLRC(output.toByteArray());
                            ret = mComm.read(25, 1, output); //lrc
                            if (ret == CommInterface.CommResult.COMM_Success) {
                                byte[] recData = output.toByteArray();
                                if (recData[recData.length-1] != correctLRC)
                                    ret = CommInterface.CommResult.COMM_Error;
                            }
                        }
                    }
                }
            }
            else
                ret = CommInterface.CommResult.COMM_Error;

        }

        return ret;
    }

}
